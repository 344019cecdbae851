/*
 * Holds a song's fixed uid, its descriptive fields and a free-form map of string properties.
 * Setters silently ignore null strings and negative numbers and keep the previous value, so the
 * string fields are never null and the numbers never negative. Only setPath rejects bad input, by
 * throwing. Equality and hashing depend on the uid alone.
 */
package cx.dietrich.podsblitz.db;

import java.util.HashMap;
import java.util.Map;

final class Song
implements ISong {
	private final Long uid;
	private final Map props;
	private String artist;
	private String title;
	private String album;
	private String path;
	private long fileSize;
	private long length;
	private long trackNumber;
	
	public Song(final Long uid) {
		if(uid == null) {
			throw new IllegalArgumentException();
		}
		this.uid = uid;
		this.props = new HashMap();
		// Empty strings instead of null let MusicDB and SongComparator call length and toLowerCase
		// without null checks.
		this.path = "";
		this.album = "";
		this.title = "";
		this.artist = "";
	}
	
	public Long getUid() {
		return uid;
	}
	
	public String getAlbum() {
		return album;
	}
	
	public void setAlbum(final String album) {
		if(album == null) {
			return;
		}
		this.album = album;
	}
	
	public String getArtist() {
		return artist;
	}
	
	public void setArtist(final String artist) {
		if(artist == null) {
			return;
		}
		this.artist = artist;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public void setFileSize(final long fileSize) {
		if(fileSize < 0) {
			return;
		}
		this.fileSize = fileSize;
	}
	
	public long getLength() {
		return length;
	}
	
	public void setLength(final long length) {
		if(length < 0) {
			return;
		}
		this.length = length;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setPath(final String path) {
		if((path == null) || (path.length() == 0)) {
			throw new IllegalArgumentException();
		}
		// Colon-separated paths are stored without the leading colon and with slashes
		String realPath = path;
		// Example: ":Music:Pop:a.mp3" loses its leading colon and becomes "Music/Pop/a.mp3", while
		// a lone ":" throws because nothing would remain.
		if(realPath.charAt(0) == ':') {
			realPath = realPath.substring(1);
			if(realPath.length() == 0) {
				throw new IllegalArgumentException();
			}
		}
		this.path = realPath.replaceAll(":", "/");
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(final String title) {
		if(title == null) {
			return;
		}
		this.title = title;
	}
	
	public long getTrackNumber() {
		return trackNumber;
	}
	
	public void setTrackNumber(final long trackNumber) {
		if(trackNumber < 0) {
			return;
		}
		this.trackNumber = trackNumber;
	}
	
	public boolean hasProperty(final String key) {
		return props.containsKey(key);
	}
	
	public String getProperty(final String key) {
		// An absent key reads as "", so hasProperty is the only way to tell a missing property
		// from one set to "".
		if(props.containsKey(key)) {
			return (String) props.get(key);
		}
		return "";
	}
	
	public void setProperty(final String key, final String value) {
		// Passing null removes the key, which makes hasProperty false again, and MusicDB.addSong
		// tests hasProperty with the podcast RSS key to route a song.
		if(value != null) {
			props.put(key, value);
		} else {
			props.remove(key);
		}
	}
	
	public boolean equals(final Object obj) {
		if((obj == null) || (!(obj instanceof ISong))) {
			return false;
		}
		return uid.equals(((ISong)obj).getUid());
	}
	
	public int hashCode() {
		return uid.hashCode();
	}
	
	public String toString() {
		// Builds path, then artist, album with track in brackets, title and file size between
		// bars, e.g. "Music/a.mp3 (Art|Alb[3]|Tit|1024)". The track number appears only when an
		// album is set and the number is positive.
		StringBuffer result = new StringBuffer(100);
		result.append(path).append(" (");
		if(artist.length() > 0) {
			result.append(artist);
		}
		result.append('|');
		if(album.length() > 0) {
			result.append(album);
			if(trackNumber > 0) {
				result.append('[').append(trackNumber).append(']');
			}
		}
		result.append('|');
		if(title.length() > 0) {
			result.append(title);
		}
		result.append('|').append(fileSize).append(')');
		return result.toString();
	}
}
