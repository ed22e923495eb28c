package com.velvibex.okapi.congo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void appStarts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
	}

	@Test
	public void aboutShowsVersion() {
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("Version 5.0.9", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
	}
}
