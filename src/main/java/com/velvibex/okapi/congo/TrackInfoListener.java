package com.velvibex.okapi.congo;

final class TrackInfoListener implements OnlineInfoTask.ResultListener {
	final Audio204292 owner;
	final AudioItem item;

	TrackInfoListener(final Audio204292 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackMetadata result) {
		// Results are passed straight to the owner.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only codes -1 and -3 record the stream URL as lastBadUrl; other codes are ignored.
		switch (code) {
			case -1:
			case -3: {
				owner.lastBadUrl = url;
				break;
			}
		}
	}
}
