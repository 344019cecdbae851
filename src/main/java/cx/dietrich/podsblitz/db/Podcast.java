package cx.dietrich.podsblitz.db;

/**
 * Identity is the title alone: any IPodcast with an equal title is equal.
 */
final class Podcast
implements IPodcast {
	private final String title;
	
	public Podcast(final String title) {
		if(title == null) {
			throw new IllegalArgumentException();
		}
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String toString() {
		return title;
	}
	
	public boolean equals(final Object obj) {
		if((obj == null) || (!(obj instanceof IPodcast))) {
			return false;
		}
		return title.equals(((IPodcast)obj).getTitle());
	}
	
	public int hashCode() {
		return title.hashCode();
	}
}
