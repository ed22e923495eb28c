package com.velvibex.okapi.congo;

final class TrackInfoListener implements TrackInfoFetcher.ResultListener {
	final Audio204292 owner;
	final AudioItem item;

	TrackInfoListener(final Audio204292 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata result) {
		// Results are passed straight to the owner.
		Audio204292.access$3100(owner, item, result);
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
