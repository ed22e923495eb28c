/*
 * A Runnable that swaps the track-info progress dialog for the track-info dialog. It fills the
 * dialog with the item's title and description and leaves the other fields blank.
 */
package com.velvibex.okapi.congo;

final class ShowTrackInfoTask
    implements Runnable
{

    final AudioItem item;

    final Audio204296 activity;

    ShowTrackInfoTask(Audio204296 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio204296.DIALOG_GETTING_TRACK_INFO);
        Audio204296.resetTrackInfo(activity);
        Audio204296.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only after every field is assigned, so none shows a value from
        // an earlier track.
        Audio204296.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio204296.DIALOG_TRACK_INFO);
    }
}
