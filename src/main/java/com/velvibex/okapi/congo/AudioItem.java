package com.velvibex.okapi.congo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri with no scheme names an asset (under the playlist's folder); an
 * http or https uri is remote.
 */
public class AudioItem implements Parcelable {

	/** What a track is, as named in a screen's track types array. */
	public enum TrackType {
		FILE("file"),
		LIVE_STREAM("stream"),
		PLAYLIST("playlist");

		private final String typeName;

		TrackType(String typeName) {
			this.typeName = typeName;
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		public boolean isPlaylist() {
			return this == PLAYLIST;
		}

		public String getTypeName() {
			return typeName;
		}

		/** The type a types array names; an unknown or missing name is a plain file. */
		public static TrackType fromName(String name) {
			for (TrackType type : values()) {
				if (type.typeName.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	public String artist = "";
	public String album = "";
	public String genre = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one item that stands for no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return uri != null && !uri.isEmpty() && !uri.contains("://");
	}

	/** Only a remote track has an address worth sharing. */
	public boolean hasShareableUrl() {
		return isRemote();
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
