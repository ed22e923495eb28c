/*
 * Downloads one remote file per queued request and reports each step by broadcast. onStartCommand
 * runs on the main thread and takes CANCEL at once, while onHandleIntent runs queued downloads one
 * after another on the worker thread. The two share cancelledUri, which the copy loop checks as it
 * writes. A cancelled or failed download has its file deleted.
 */
package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one download at a time on a worker thread, and
 * broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and TO_PATH.
 * The CANCEL action stops the running download of FROM_URI.
 */
public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in the copy loop,
	 * so it is volatile to make a cancel visible mid-download.
	 */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken at once, not queued behind the download it stops.
		if ("com.velvibex.okapi.congo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Only a download whose FROM_URI equals this value stops. A cancel sent before its
			// download starts is lost, because each download clears this value when it begins.
			cancelledUri = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
			return START_NOT_STICKY;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.velvibex.okapi.congo.extra.TO_PATH"));
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velvibex.okapi.congo.extra.UNACCEPTABLE_MIME_TYPES");
		cancelledUri = null;
		// The early return skips the catch block, so an existing file is reported as ERROR and
		// left in place.
		if (file.exists() && !intent.getBooleanExtra("com.velvibex.okapi.congo.extra.OVERWRITE", false)) {
			broadcastError(intent, "File already exists: " + file);
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.velvibex.okapi.congo.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				// Only the media type is compared. For example, "Audio/MPEG; charset=x" becomes
				// "audio/mpeg", so list entries must be lower case.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException("Not an audio file: " + type);
				}
				broadcast("DOWNLOADING", intent);
				boolean cancelled = false;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Cancel is checked after each buffer of up to 8192 bytes, so at most one more
					// buffer is written after a cancel arrives.
					while (!cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						cancelled = fromUri.equals(cancelledUri);
					}
				}
				finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					// Removes the partial file so a cancelled download leaves nothing behind.
					file.delete();
					broadcast("CANCELLED", intent);
				}
				else {
					Intent done = broadcastIntent("DOWNLOADED", intent);
					done.putExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", intent.getBooleanExtra("com.velvibex.okapi.congo.extra.AUTOPLAY", false));
					sendBroadcast(done);
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException e) {
			// Catches connection failures, stream failures and the status or type checks thrown
			// above. The message may be null.
			file.delete();
			broadcastError(intent, e.getMessage());
		}
	}

	/**
	 * Each broadcast repeats the request's FROM_URI and TO_PATH, so receivers can tell which
	 * download it belongs to.
	 */
	private Intent broadcastIntent(String what, Intent request) {
		Intent intent = new Intent("com.velvibex.okapi.congo.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.velvibex.okapi.congo.extra.FROM_URI", request.getStringExtra("com.velvibex.okapi.congo.extra.FROM_URI"));
		intent.putExtra("com.velvibex.okapi.congo.extra.TO_PATH", request.getStringExtra("com.velvibex.okapi.congo.extra.TO_PATH"));
		return intent;
	}

	private void broadcast(String what, Intent request) {
		sendBroadcast(broadcastIntent(what, request));
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = broadcastIntent("ERROR", request);
		intent.putExtra("com.velvibex.okapi.congo.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
