// Stand-in for the push-notification service's Application base: a plain Application, with no
// push registration.
package com.velvibex.okapi.congo;

import android.app.Application;

public class AirBopApplication extends Application {
}
