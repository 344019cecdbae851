/*
 * Orders songs by artist, album, track number and title, comparing lowercased strings and placing
 * empty values and zero track numbers after filled ones. Sort keys are built once per uid and
 * cached in keyMap for the comparator's lifetime. Two songs with the same uid compare equal
 * without any field being read.
 */
package cx.dietrich.podsblitz.db;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public final class SongComparator
implements Comparator {
	private final Map keyMap;
	
	public SongComparator() {
		keyMap = new HashMap();
	}
	
	public int compare(final Object o1, final Object o2) {
		ISong song1 = (ISong) o1;
		ISong song2 = (ISong) o2;
		Long uid1 = song1.getUid();
		Long uid2 = song2.getUid();
		if(uid1.equals(uid2)) {
			return 0;
		}
		
		String[] keys1 = (String[]) keyMap.get(uid1);
		if(keys1 == null) {
			keys1 = new String[3];
			// The artist key is lowercased first and then passed through DBMapKey.stripPrefix.
			keys1[0] = DBMapKey.stripPrefix(song1.getArtist().toLowerCase());
			keys1[1] = song1.getAlbum().toLowerCase();
			keys1[2] = song1.getTitle().toLowerCase();
			keyMap.put(uid1, keys1);
		}
		String[] keys2 = (String[]) keyMap.get(uid2);
		if(keys2 == null) {
			keys2 = new String[3];
			keys2[0] = DBMapKey.stripPrefix(song2.getArtist().toLowerCase());
			keys2[1] = song2.getAlbum().toLowerCase();
			keys2[2] = song2.getTitle().toLowerCase();
			keyMap.put(uid2, keys2);
		}
		
		int result = compareKeys(keys1[0], keys2[0]);
		if(result != 0) {
			return result;
		}
		result = compareKeys(keys1[1], keys2[1]);
		if(result != 0) {
			return result;
		}
		result = compareTrackNumbers(song1.getTrackNumber(), song2.getTrackNumber());
		if(result != 0) {
			return result;
		}
		return compareKeys(keys1[2], keys2[2]);
	}
	
	private static int compareKeys(final String key1, final String key2) {
		// Example: "rock" against "" gives -1 and "" against "rock" gives 1, so songs missing a
		// value sort after those that have it.
		if(key1.length() > 0) {
			if(key2.length() == 0) {
				return -1;
			}
			return key1.compareTo(key2);
		} else {
			if(key2.length() == 0) {
				return 0;
			}
			return 1;
		}
	}
	
	private static int compareTrackNumbers(final long trackNumber1, final long trackNumber2) {
		if(trackNumber1 > 0) {
			if(trackNumber2 == 0) {
				return -1;
			}
			// Example: tracks 3 and 5 give -2, and track 3 against 0 gives -1, so unnumbered
			// tracks come last within an album.
			return (int) (trackNumber1 - trackNumber2);
		} else {
			if(trackNumber2 == 0) {
				return 0;
			}
			return 1;
		}
	}
}
