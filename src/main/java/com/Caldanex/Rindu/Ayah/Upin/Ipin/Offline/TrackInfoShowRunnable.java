/*
 * Shows the owner's info dialog for a track without any lookup: it removes dialog id 3, clears the
 * pending task, leaves artist, album, year and stream text blank, uses the track's own title and
 * description, resets scrolling and opens dialog id 2.
 */
package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

final class TrackInfoShowRunnable implements Runnable {
    final Audio263635 owner;
    final AudioItem track;

    TrackInfoShowRunnable(Audio263635 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
