package com.velvibex.okapi.congo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the player plays, with the current track, the repeat and shuffle
 * modes and the shuffled order. Indexes are positions in the track list as the screen shows it;
 * in SHUFFLE mode next and previous follow the shuffled order instead.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistSourceType {
		AUTOMATIC
	}

	/** MANUAL is the user's skip; AUTOMATIC is the player moving on at a track's end. */
	public enum TrackAdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	private static final Random random = new Random();

	public String id;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	/** Asset folder that asset uris are read from; null or empty for the assets root. */
	public String folder;
	/** Class name of the screen that built the playlist. */
	public String reference;
	public PlaylistSourceType sourceType;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	private final List<AudioItem> items;
	/** Track indexes in the shuffled order. */
	private int[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * A barrier paired with build(): a playlist a manager built on its worker thread is seen
	 * whole by the thread that calls this.
	 */
	public static synchronized void sync() {
	}

	/** True when a track of the arrays has the type that names a playlist to expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]).isPlaylist() && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	/** The track at the index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return items.get(index).uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	/** Index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/** Index of the first track with this uri, or -1. */
	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track, in shuffled order in SHUFFLE mode. ONE_TRACK stays on the current
	 * track on an AUTOMATIC advance; a MANUAL one moves on as under ALL_TRACKS. At the end
	 * ALL_TRACKS (and a manual ONE_TRACK) wraps to the first track, OFF stays and returns false.
	 * With no current track it moves to the first. Returns whether there is a track to play.
	 */
	public boolean next(TrackAdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == TrackAdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track, in shuffled order in SHUFFLE mode. At the first track OFF stays
	 * and returns false, the other modes wrap to the last. With no current track it moves to the
	 * first.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOf(currentIndex);
		if (position == -1) {
			position = 0;
		} else if (position > 0) {
			position--;
		} else if (repeatMode != RepeatMode.OFF) {
			position = items.size() - 1;
		} else {
			return false;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/** A new random order that starts with the current track, which stays current. */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int i = 1; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	public boolean hasSameOrder(Playlist playlist) {
		return playlist != null && Arrays.equals(order, playlist.order);
	}

	/** The same playlist: the same id and the same tracks in the same places. */
	public boolean matches(Playlist playlist) {
		if (playlist == null || !TextUtils.equals(id, playlist.id) || items.size() != playlist.items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** This very object. */
	public boolean isSame(Playlist playlist) {
		return this == playlist;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return isValidIndex(index) ? index : -1;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Builds a playlist from a screen's track arrays. addTracks expands each track whose type is
	 * "playlist": the M3U it names (an asset, or an http address) is read and its entries, with
	 * their #EXTINF titles, take its place. It runs on a manager's worker thread, and cancel() from
	 * another thread stops it between lines.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String title;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public String reference;
		public PlaylistSourceType sourceType;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final Context context;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

		public PlaylistBuilder(Context context) {
			this.context = context;
		}

		/** For a manager's worker, which reads playlist assets through the application. */
		public PlaylistBuilder(String id, String title) {
			this(AndromoApplication.getAppContext());
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of the four arrays (resource ids) as they are. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			tracks.addAll(items(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId)));
			return this;
		}

		/** Adds the tracks, expanding each playlist track; a playlist that can't be read fails the build. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistStore.State.RUNNING;
			for (AudioItem item : items(files, titles, descriptions, types)) {
				if (isCancelled()) {
					return this;
				}
				if (!item.type.isPlaylist()) {
					tracks.add(item);
					continue;
				}
				try {
					expand(item);
				} catch (IOException e) {
					e.printStackTrace();
					state = PlaylistStore.State.FAILED;
					return this;
				}
			}
			if (state == PlaylistStore.State.RUNNING) {
				state = PlaylistStore.State.DONE;
			}
			return this;
		}

		private List<AudioItem> items(String[] files, String[] titles, String[] descriptions, String[] types) {
			List<AudioItem> result = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++) {
				result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
			}
			return result;
		}

		/** Relative entries name tracks beside the M3U: at its address, or in its asset folder. */
		private void expand(AudioItem playlistItem) throws IOException {
			InputStream in = playlistItem.isRemote() ? new URL(playlistItem.uri).openStream() : context.getAssets().open(playlistItem.uri);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String entryTitle = null;
				String line;
				while (!isCancelled() && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						// #EXTINF:seconds,title
						int comma = line.indexOf(',');
						entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = playlistItem.isRemote() ? new URL(new URL(playlistItem.uri), line).toString()
							: line.contains("://") ? line : playlistItem.uri.substring(0, playlistItem.uri.lastIndexOf('/') + 1) + line;
						tracks.add(new AudioItem(uri, entryTitle != null ? entryTitle : line, playlistItem.description, AudioItem.TrackType.FILE));
						entryTitle = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		/** The playlist, or null when an expansion failed. */
		public Playlist build() {
			if (state == PlaylistStore.State.FAILED) {
				return null;
			}
			if (state == PlaylistStore.State.PENDING) {
				state = PlaylistStore.State.DONE;
			}
			synchronized (Playlist.class) {
				Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
				playlist.id = id;
				playlist.title = title;
				playlist.creator = creator;
				playlist.info = info;
				playlist.annotation = annotation;
				playlist.image = image;
				playlist.reference = reference;
				playlist.sourceType = sourceType;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			}
		}

		public void cancel() {
			state = PlaylistStore.State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistStore.State.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistStore.State.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistStore.State.PENDING;
		}
	}

	/**
	 * Saves a playlist as JSON, with the time of saving, in the app's files, and loads it back.
	 * A manager may set state to CANCELLED from another thread while a load runs.
	 */
	public static class PlaylistStore {

		public enum State {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.PENDING;
		/** When the playlist was saved, in System.currentTimeMillis() terms. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("creator", playlist.creator);
				json.put("info", playlist.info);
				json.put("annotation", playlist.annotation);
				json.put("image", playlist.image);
				json.put("folder", playlist.folder);
				json.put("reference", playlist.reference);
				json.put("sourceType", playlist.sourceType != null ? playlist.sourceType.name() : null);
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("genre", item.genre);
					track.put("year", item.year);
					track.put("type", item.type.getTypeName());
					tracks.put(track);
				}
				json.put("tracks", tracks);
				JSONArray order = new JSONArray();
				for (int index : playlist.order) {
					order.put(index);
				}
				json.put("order", order);

				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it can't be read. */
		public void load(Context context, String fileName) throws IOException {
			state = State.RUNNING;
			try {
				InputStream in = context.openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
						AudioItem.TrackType.fromName(track.optString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.genre = track.optString("genre");
					item.year = track.optString("year");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null);
				loaded.title = json.optString("title", null);
				loaded.creator = json.optString("creator", null);
				loaded.info = json.optString("info", null);
				loaded.annotation = json.optString("annotation", null);
				loaded.image = json.optString("image", null);
				loaded.folder = json.optString("folder", null);
				loaded.reference = json.optString("reference", null);
				if (json.has("sourceType")) {
					loaded.sourceType = PlaylistSourceType.valueOf(json.getString("sourceType"));
				}
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
					loaded.order[i] = order.getInt(i);
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/** The playlist loaded or saved. */
		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}
	}
}
