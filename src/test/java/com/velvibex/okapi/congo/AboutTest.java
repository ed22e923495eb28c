/*
 * Checks the app's Application class and its about screen under Robolectric, and how
 * AspectRatioImageView measures itself. The about test builds the activity, then reads back texts,
 * the bold span in the developer line, the hidden sections and what Home does. The image tests
 * give each view a 200x100 drawable and measure it under exact 300x300 specs, first alone and then
 * inside a ratio parent or a window. The helpers text, scale, image, measure and assertSize keep
 * each check to one line.
 */
package com.velvibex.okapi.congo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void appStartsWithItsApplication() {
		Application app = RuntimeEnvironment.getApplication();
		// The runtime must create the application class the manifest names, not a plain
		// Application.
		assertTrue(app instanceof AndromoApplication);
		assertEquals("Congo", app.getString(R.string.app_name));
	}

	@Test
	public void aboutShowsTheAppAndHomeCloses() {
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		assertEquals("About Congo", about.getActionBar().getTitle().toString());
		assertEquals("Version 5.0.9", text(about, R.id.app_version).toString());
		CharSequence developer = text(about, R.id.app_developer);
		assertEquals("Developed by App", developer.toString());
		// The developer line carries a StyleSpan, and the first one found must be BOLD and cover
		// only the name, from the span's start to the end of the text.
		StyleSpan bold = ((Spanned) developer).getSpans(0, developer.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		assertEquals("App", developer.subSequence(((Spanned) developer).getSpanStart(bold), developer.length()).toString());
		assertEquals("Build 5.0.9/431", text(about, R.id.build_version).toString());
		assertEquals("Copyright © 2017", text(about, R.id.copyright).toString());
		// Each of these optional sections must be GONE on this build's about screen.
		for (int id : new int[] { R.id.analytics_notice, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text, R.id.about_andromo }) {
			assertEquals(View.GONE, about.findViewById(id).getVisibility());
		}
		// Selecting Home in the action bar must finish the screen.
		about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(about.isFinishing());
	}

	@Test
	public void imageSizesFromItsDrawableRatio() {
		// A 200x100 drawable: width 300 gives height 150, height 300 gives width 600, both fit 300x150.
		assertSize(measure(image(scale("width")), 300, 300), 300, 150);
		// Scaling by height alone gives 300 high and, at 2:1, 600 wide, so the measured width goes
		// past the 300 spec.
		assertSize(measure(image(scale("height")), 300, 300), 600, 300);
		// With both flags the view takes the smaller scale: 300/200 = 1.5 against 300/100 = 3, and
		// 1.5 gives 300x150, which fits.
		assertSize(measure(image(scale("width|height")), 300, 300), 300, 150);
	}

	@Test
	public void imageIsLimitedByItsRatioParent() {
		// Parent 400 wide at ratio 0.5 less 20 padding leaves 180, so the drawable fits 180x90.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "width|height")
				.addAttribute(R.attr.ratioParent, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build();
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		parent.setId(R.id.toolbar);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		AspectRatioImageView view = image(attrs);
		view.setPadding(10, 10, 10, 10);
		parent.addView(view);
		// The measured size adds the padding back to the 180x90 content, giving 180+20 = 200 by
		// 90+20 = 110.
		assertSize(measure(view, 300, 300), 200, 110);

		// With no such ancestor in a window, the walk ends at the root and the spec sizes stay.
		AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
		view = image(attrs);
		about.setContentView(view);
		// Runs the posted layout pass, so the window measures the view before its size is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Without a ratio parent the view keeps the exact width its parent gives it.
		assertEquals(((View) view.getParent()).getWidth(), view.getMeasuredWidth());
	}

	private static CharSequence text(AndromoAboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText();
	}

	private static AttributeSet scale(String flags) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, flags).build();
	}

	private static AspectRatioImageView image(AttributeSet attrs) {
		// Each view gets its own drawable with a 200x100 intrinsic size, so the aspect ratio is
		// always 2:1.
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static View measure(View view, int width, int height) {
		// Both specs are EXACTLY, so any size that differs from the spec comes from the view's own
		// ratio rules.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	private static void assertSize(View view, int width, int height) {
		assertEquals(width, view.getMeasuredWidth());
		assertEquals(height, view.getMeasuredHeight());
	}
}
