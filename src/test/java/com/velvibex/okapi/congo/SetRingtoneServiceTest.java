/*
 * Checks SetRingtoneService by adding a zip of assets beside the app's, running one intent
 * synchronously on the test thread, then reading the system default through RingtoneManager and
 * the copied file through MediaStore's DATA column. Each test expects exactly one broadcast,
 * RINGTONE_SET or ERROR.
 */
package com.velvibex.okapi.congo;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String SERVICE = "com.velvibex.okapi.congo.SetRingtoneService.";
	/**
	 * Content of the fake asset; the copy made for the ringtone must hold these same three bytes.
	 */
	private static final byte[] TONE = {1, 2, 3};
	private final Application app = RuntimeEnvironment.getApplication();

	/** Serves assets/music/bell.mp3 from a small package beside the app's own. */
	@Before
	public void addAsset() throws Exception {
		File zip = File.createTempFile("tone", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/music/bell.mp3"));
			out.write(TONE);
		}
		// The temporary zip is removed when the JVM exits.
		zip.deleteOnExit();
		app.getAssets().addAssetPath(zip.getPath());
	}

	/** Hands the track to the service as the screens do; returns the action it broadcast. */
	private String setTone(String uri, int type) {
		// The tests pair the uri bell.mp3 with the folder music to reach the music/bell.mp3 entry
		// written above.
		Intent intent = new Intent(app, SetRingtoneService.class)
			.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", AudioItem.TrackType.FILE))
			.putExtra(SERVICE + "AUDIO_FOLDER", "music")
			.putExtra(SERVICE + "RINGTONE_TYPE", type);
		// onHandleIntent is called directly, so the copy and the broadcast happen before this
		// returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		return sent.get(0).getAction();
	}

	@Test
	public void assetBecomesRingtone() throws Exception {
		assertEquals(SERVICE + "RINGTONE_SET", setTone("bell.mp3", TYPE_RINGTONE));
		Uri tone = getActualDefaultRingtoneUri(app, TYPE_RINGTONE);
		try (Cursor entry = app.getContentResolver().query(tone, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			File copy = new File(entry.getString(0));
			// The copy must sit in a folder named Environment.DIRECTORY_RINGTONES.
			assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
			assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void alarmLeavesRingtone() {
		assertEquals(SERVICE + "RINGTONE_SET", setTone("bell.mp3", TYPE_ALARM));
		// An alarm request sets only the alarm default; the ringtone default stays null.
		assertNotNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
		assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
	}

	@Test
	public void missingAssetIsError() {
		// A uri with no asset behind it ends in ERROR and leaves the ringtone default unset.
		assertEquals(SERVICE + "ERROR", setTone("gone.mp3", TYPE_RINGTONE));
		assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
	}
}
