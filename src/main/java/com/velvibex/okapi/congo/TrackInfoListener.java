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
	public final void onError(final String html, final int statusCode) {
		// Only codes -1 and -3 keep the returned html; other codes are ignored.
		switch (statusCode) {
			case -1:
			case -3: {
				owner.lastBadHtml = html;
				break;
			}
		}
	}
}
