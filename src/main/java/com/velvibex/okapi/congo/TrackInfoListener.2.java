package com.velvibex.okapi.congo;

/**
 * Callback for an online track info lookup; on error it may record the failing text on the
 * activity.
 */
final class TrackInfoListener implements OnlineInfoTask.ResultListener
{

    final AudioItem item;

    final Audio204296 activity;

    TrackInfoListener(Audio204296 audio204296, AudioItem audioitem)
    {
        super();
        activity = audio204296;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the failing text as lastBadHtml; any other code is
        // ignored.
        switch(i)
        {
        default:
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
