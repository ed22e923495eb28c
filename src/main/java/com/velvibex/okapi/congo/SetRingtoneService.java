package com.velvibex.okapi.congo;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset
 * under AUDIO_FOLDER, or a remote file) is copied into the shared Ringtones, Notifications or
 * Alarms folder and added to MediaStore marked for that type. RINGTONE_SET is broadcast when the
 * new default is set, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.velvibex.okapi.congo.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		String action = "com.velvibex.okapi.congo.SetRingtoneService.ERROR";
		String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
		try (InputStream in = item.isRemote() ? new URL(item.uri).openStream() : getAssets().open(assetPath)) {
			Uri uri = addTrack(item, type, in);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = "com.velvibex.okapi.congo.SetRingtoneService.RINGTONE_SET";
			}
		}
		catch (Exception e) {
			// Missing asset, failed download, no storage or no right to change the setting
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(result);
	}

	/**
	 * Copies the track, under its own file name, into the shared folder for the type and returns
	 * its new MediaStore entry. From Android 10 MediaStore places the file itself and it is
	 * written through the entry; before, the file is written and its path handed to MediaStore.
	 */
	private Uri addTrack(AudioItem item, int type, InputStream in) throws IOException {
		String dirName = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
		}
		else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
		}
		String name = Uri.parse(item.uri).getLastPathSegment();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, resolver.openOutputStream(uri));
		}
		else {
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		}
		return uri;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		}
		finally {
			out.close();
		}
	}
}
