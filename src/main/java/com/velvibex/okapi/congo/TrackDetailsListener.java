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
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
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

		// The flag is set before dialog 2 opens.
		owner.showingTrackInfo = true;
		Audio204292.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
