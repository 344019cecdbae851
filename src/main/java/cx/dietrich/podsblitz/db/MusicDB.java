/*
 * Keeps an in-memory index of songs, playlists and podcasts, and every public method is
 * synchronized on the instance, so the private helpers always run under that lock. addSong files
 * each new song by uid. It then puts the song either into the flat song list plus the per-artist,
 * per-album and artist-to-album lists, or, when the song carries the podcast RSS property, into a
 * per-title episode list. The getters build fresh arrays from these maps on each call. Lookups
 * build a new DBMapKey with the same flag that was used when the entry was added.
 */
package cx.dietrich.podsblitz.db;

import cx.dietrich.podsblitz.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MusicDB
implements IMusicDB {
	/**
	 * Shared zero-length results are returned when a name is empty or unknown, so callers never
	 * get null.
	 */
	private static final ISong[] EMPTY_SONG_ARRAY = new ISong[0];
	private static final DBMapKey[] EMPTY_DBMAPKEY_ARRAY = new DBMapKey[0];
	private static final int SONG_CAPACITY = 5000;
	private static final int GENERIC_CAPACITY = 500;
	/**
	 * Holds only non-podcast songs, so getSongCount and getSongs leave podcast episodes out.
	 */
	private final List songList = new ArrayList(SONG_CAPACITY);
	/**
	 * Every added song, podcast or not, is keyed here by uid, and this is what getSong and
	 * getSongsForPlaylist read.
	 */
	private final Map uidMap = new HashMap(SONG_CAPACITY);
	private final Map artistMap = new HashMap(GENERIC_CAPACITY);
	private final Map albumMap = new HashMap(GENERIC_CAPACITY);
	/**
	 * Maps an artist key to a list of album keys, each album once, in the order first seen.
	 */
	private final Map artistAlbumMap = new HashMap(GENERIC_CAPACITY);
	private final Map playlistUidMap = new HashMap(GENERIC_CAPACITY);
	private final Map podcastMap = new HashMap(GENERIC_CAPACITY);
	private final Map podcastSongMap = new HashMap(GENERIC_CAPACITY);
	
	public synchronized boolean addSong(final ISong song) {
		// A repeated uid is rejected before any map changes, so a duplicate leaves the index
		// untouched and the method returns false.
		if(uidMap.containsKey(song.getUid())) {
			return false;
		}
		uidMap.put(song.getUid(), song);
		if(!song.hasProperty(ISong.PROPERTY_PODCASTRSS)) {
			songList.add(song);
			addArtistSong(song);
			addAlbumSong(song);
			addArtistAlbum(song);
		} else {
			// Podcast episodes are grouped by their album title instead of joining the song list
			String title = podcastTitle(song);
			if(!podcastMap.containsKey(title)) {
				podcastMap.put(title, new Podcast(title));
			}
			// Episode keys use false for the flag, matching the lookup in getSongsForPodcast.
			addToSongMap(song, title, false, podcastSongMap);
		}
		return true;
	}
	
	public synchronized ISong getSong(final Long uid) {
		return (ISong) uidMap.get(uid);
	}
	
	public synchronized int getSongCount() {
		return songList.size();
	}
	
	public synchronized ISong[] getSongs() {
		return (ISong[]) songList.toArray(new Song[songList.size()]);
	}
	
	public synchronized ISong[] getSongsForArtist(final String artistName) {
		return getSongsForKey(artistName, true, artistMap);
	}
	
	public synchronized ISong[] getSongsForAlbum(final String albumName) {
		return getSongsForKey(albumName, false, albumMap);
	}
	
	public synchronized DBMapKey[] getArtists() {
		return getAllKeys(artistMap);
	}
	
	public synchronized DBMapKey[] getAlbums() {
		return getAllKeys(albumMap);
	}
	
	public synchronized DBMapKey[] getAlbumsForArtist(final String artistName) {
		if((artistName == null) || (artistName.length() == 0)) {
			return EMPTY_DBMAPKEY_ARRAY;
		}
		// The key must be built with true, as in addArtistAlbum, for the stored entry to match.
		List albums = (List) artistAlbumMap.get(new DBMapKey(artistName, true));
		if(albums == null) {
			return EMPTY_DBMAPKEY_ARRAY;
		}
		DBMapKey[] result = new DBMapKey[albums.size()];
		int i = 0;
		for(Iterator it = albums.iterator(); it.hasNext();) {
			result[i++] = (DBMapKey) it.next();
		}
		return result;
	}
	
	public synchronized boolean addPlaylist(final IPlaylist playlist) {
		if(playlistUidMap.containsKey(playlist.getUid())) {
			return false;
		}
		playlistUidMap.put(playlist.getUid(), playlist);
		return true;
	}
	
	public synchronized IPlaylist[] getPlaylists() {
		// The array is sized from the map and filled in HashMap iteration order, not insertion
		// order.
		IPlaylist[] result = new IPlaylist[playlistUidMap.size()];
		int i = 0;
		for(Iterator it = playlistUidMap.values().iterator(); it.hasNext();) {
			result[i++] = (IPlaylist) it.next();
		}
		return result;
	}
	
	public synchronized ISong[] getSongsForPlaylist(final IPlaylist playlist) {
		Long[] ids = playlist.getSongsIds();
		List songs = new ArrayList(ids.length);
		// Ids with no song in uidMap are skipped, so the result can be shorter than the playlist,
		// while order and repeats follow the playlist's ids.
		for(int i = 0; i < ids.length; ++i) {
			ISong song = (ISong) uidMap.get(ids[i]);
			if(song != null) {
				songs.add(song);
			}
		}
		return (ISong[]) songs.toArray(new ISong[songs.size()]);
	}
	
	public synchronized IPodcast[] getPodcasts() {
		IPodcast[] result = new IPodcast[podcastMap.size()];
		int i = 0;
		for(Iterator it = podcastMap.values().iterator(); it.hasNext();) {
			result[i++] = (IPodcast) it.next();
		}
		return result;
	}
	
	public synchronized ISong[] getSongsForPodcast(final IPodcast podcast) {
		return getSongsForKey(podcast.getTitle(), false, podcastSongMap);
	}
	
	public synchronized IPodcast getPodcast(ISong song) {
		// Uses the same title rule as addSong, so an episode with an empty album finds the
		// untitled podcast.
		return (IPodcast) podcastMap.get(podcastTitle(song));
	}
	
	/**
	 * An episode with an empty album belongs to the untitled podcast.
	 */
	private static String podcastTitle(final ISong song) {
		return (song.getAlbum().length() == 0) ? Messages.get("podcast.untitled") : song.getAlbum();
	}
	
	private void addArtistSong(final ISong song) {
		addToSongMap(song, song.getArtist(), true, artistMap);
	}
	
	private void addAlbumSong(final ISong song) {
		addToSongMap(song, song.getAlbum(), false, albumMap);
	}
	
	private void addArtistAlbum(final ISong song) {
		String artist = song.getArtist();
		String album = song.getAlbum();
		// A song missing either artist or album gets no artist-to-album link, though addToSongMap
		// may still index it under the part it has.
		if((artist.length() == 0) || (album.length() == 0)) {
			return;
		}
		DBMapKey artistKey = new DBMapKey(artist, true);
		DBMapKey albumKey = new DBMapKey(album, false);
		List albums = (List) artistAlbumMap.get(artistKey);
		if(albums == null) {
			albums = new ArrayList();
			artistAlbumMap.put(artistKey, albums);
		}
		// List.contains relies on the keys' equals, which keeps each album once per artist.
		if(!albums.contains(albumKey)) {
			albums.add(albumKey);
		}
	}
	
	private DBMapKey[] getAllKeys(final Map songMap) {
		Set keySet = songMap.keySet();
		DBMapKey[] result = new DBMapKey[keySet.size()];
		int i = 0;
		for(Iterator it = keySet.iterator(); it.hasNext();) {
			result[i++] = (DBMapKey) it.next();
		}
		return result;
	}
	
	private ISong[] getSongsForKey(final String keyValue, final boolean stripPrefix, final Map songMap) {
		// A null or empty name yields the shared empty array without touching the map.
		if((keyValue == null) || (keyValue.length() == 0)) {
			return EMPTY_SONG_ARRAY;
		}
		List songs = (List) songMap.get(new DBMapKey(keyValue, stripPrefix));
		if(songs == null) {
			return EMPTY_SONG_ARRAY;
		}
		return (ISong[]) songs.toArray(new ISong[songs.size()]);
	}
	
	private void addToSongMap(final ISong song, final String keyValue, final boolean stripKey, final Map songMap) {
		// Empty values are never indexed, so a song without an artist is absent from getArtists
		// and getSongsForArtist.
		if(keyValue.length() == 0) {
			return;
		}
		DBMapKey key = new DBMapKey(keyValue, stripKey);
		List songs = (List) songMap.get(key);
		if(songs == null) {
			songs = new ArrayList();
			songMap.put(key, songs);
		}
		// Songs are appended in insertion order, and because addSong rejects repeated uids, a song
		// appears at most once per key.
		songs.add(song);
	}
}
