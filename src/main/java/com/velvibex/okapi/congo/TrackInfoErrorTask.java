/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying the track
 * info could not be fetched.
 */
package com.velvibex.okapi.congo;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio204296 activity;

    TrackInfoErrorTask(Audio204296 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio204296.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
