// Stand-in for the ad service's start-up: there is no ad network to start.
package com.velvibex.okapi.congo;

public class AdUtils {

	public static void init() {
	}
}
