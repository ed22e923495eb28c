// Stand-in for the support library's ActionBar under the short member names this app calls,
// each handing on to the platform action bar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the bar. */
	public void a() {
		bar.show();
	}

	/** Shows the title. */
	public void b() {
		bar.setDisplayShowTitleEnabled(true);
	}

	/** Shows home as up. */
	public void a(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Makes home clickable. */
	public void b(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	/** Shows the app's logo in place of its icon. */
	public void c(boolean enabled) {
		bar.setDisplayUseLogoEnabled(enabled);
	}

	/** Sets the title. */
	public void a(CharSequence title) {
		bar.setTitle(title);
	}
}
