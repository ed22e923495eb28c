package com.velvibex.okapi.congo;

/**
 * Shows the track info dialog with only the title and description. Every other field is cleared so
 * data from an earlier track cannot appear.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio204292 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio204292 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio204292.DIALOG_GETTING_TRACK_INFO);
		Audio204292.resetTrackInfo(owner);
		Audio204292.prepareTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio204292.updateTrackInfoViews(owner);

		owner.showingTrackInfo = true;
		owner.showDialog(Audio204292.DIALOG_TRACK_INFO);
	}
}
