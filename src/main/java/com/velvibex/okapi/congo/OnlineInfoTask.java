package com.velvibex.okapi.congo;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its server's /7.html page, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song
 * title, separated by commas. Executed with the stream's URL.
 */
final class OnlineInfoTask extends ExpandTask<String, TrackMetadata> {

	/**
	 * onError comes first when the lookup fails, with the stream's URL and a code: -1 when the page
	 * is no statistics line, -2 when the page can't be read, -3 when the server refuses it. Then
	 * onInfoLoaded always follows, with TrackMetadata.empty() after an error.
	 */
	interface ResultListener {
		void onInfoLoaded(TrackMetadata metadata);

		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	private int error;

	OnlineInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		String page;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// The server answers anything but a browser with the stream itself
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -3;
					return TrackMetadata.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			error = -2;
			return TrackMetadata.empty();
		}

		// The song title may hold commas itself, so it takes the rest of the line
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		try {
			if (fields.length == 7) {
				return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			}
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
		}
		error = -1;
		return TrackMetadata.empty();
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (error != 0) {
			listener.onError(url, error);
		}
		listener.onInfoLoaded(metadata);
	}
}
