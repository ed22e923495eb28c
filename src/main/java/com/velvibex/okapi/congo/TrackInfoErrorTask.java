package com.velvibex.okapi.congo;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio204296 activity;

    TrackInfoErrorTask(Audio204296 audio204296)
    {
        super();
        activity = audio204296;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
