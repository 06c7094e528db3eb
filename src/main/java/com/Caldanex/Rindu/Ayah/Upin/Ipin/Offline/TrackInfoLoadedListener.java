/*
 * Callback for a finished track-info lookup: it removes dialog id 3, clears the owner's pending
 * task and item, fills the owner's info fields from the result, takes the title and description
 * from the track, resets the scroll position and shows dialog id 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio263635 owner;
    final AudioItem track;

    TrackInfoLoadedListener(Audio263635 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = track.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
