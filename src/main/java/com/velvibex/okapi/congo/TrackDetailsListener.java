package com.velvibex.okapi.congo;

final class TrackDetailsListener implements DetailsListener {
	final Audio204292 owner;
	final AudioItem item;

	TrackDetailsListener(final Audio204292 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(final TrackDetails result) {
		// The progress dialog is removed before the fields are filled and the track info dialog is
		// shown.
		owner.removeDialog(Audio204292.DIALOG_GETTING_TRACK_INFO);
		Audio204292.resetTrackInfo(owner);

		owner.trackInfoTitle = item.title;

		// A null result clears artist, album and year so values from an earlier track never show.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio204292.updateTrackInfoViews(owner);

		// The flag is set before the track info dialog opens.
		owner.showingTrackInfo = true;
		Audio204292.prepareTrackInfoDialog(owner);
		owner.showDialog(Audio204292.DIALOG_TRACK_INFO);
	}
}
