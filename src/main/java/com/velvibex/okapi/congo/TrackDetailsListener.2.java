package com.velvibex.okapi.congo;

final class TrackDetailsListener
    implements DetailsListener
{

    final AudioItem item;

    final Audio204296 activity;

    TrackDetailsListener(Audio204296 audio204296, AudioItem audioitem)
    {
        super();
        activity = audio204296;
        item = audioitem;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        Audio204296.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // Null details still open the dialog, keeping the item's title and description and
        // blanking artist, album and year.
        if(trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views are updated and showingTrackInfo raised before dialog 2 opens, so the dialog shows
        // the new fields.
        Audio204296.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio204296.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
