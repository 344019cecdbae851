/*
 * Holds a playlist's uid, title, flags and ordered song uids, and none of these can be changed
 * after construction. The uid array is copied in the constructor and again on each getSongsIds
 * call, so no caller can alter the stored order.
 */
package cx.dietrich.podsblitz.db;

final class Playlist
implements IPlaylist {
	private final Long uid;
	private final String title;
	private final Long[] songIds;
	private final long flags;
	
	public Playlist(final Long uid, final String title, final Long[] songIds, final long flags) {
		if((uid == null) || (title == null) || (songIds == null)) {
			throw new IllegalArgumentException();
		}
		this.uid = uid;
		this.title = title;
		this.songIds = new Long[songIds.length];
		System.arraycopy(songIds, 0, this.songIds, 0, songIds.length);
		this.flags = flags;
	}
	
	public Long getUid() {
		return uid;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Long[] getSongsIds() {
		Long[] result = new Long[songIds.length];
		System.arraycopy(songIds, 0, result, 0, songIds.length);
		return result;
	}
	
	public long getFlags() {
		return flags;
	}
	
	public String toString() {
		return title;
	}
	
	public boolean equals(final Object obj) {
		// Only the uid counts, so playlists with the same uid but different titles or songs are
		// equal, and any IPlaylist implementation can match.
		if((obj == null) || (!(obj instanceof IPlaylist))) {
			return false;
		}
		return uid.equals(((IPlaylist)obj).getUid());
	}
	
	public int hashCode() {
		return uid.hashCode();
	}
}
