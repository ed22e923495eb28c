// Stand-in for the leak watcher the app keeps: the shared instance a.a, which watches nothing.
package com.squareup.a;

public class a {
	public static final a a = new a();
}
