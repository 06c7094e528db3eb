package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Fills the track info fields from the lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio263635 owner;
    final AudioItem track;

    TrackInfoLoadedListener(Audio263635 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
