package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

/**
 * Passes the fetch results for one track to the owning Audio263635.
 */
final class TrackFetchListener implements HtmlFetchTask.ExpansionListener {
    final Audio263635 owner;
    final AudioItem track;

    TrackFetchListener(Audio263635 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onMetadataFetched(TrackMetadata metadata) {
        owner.showTrackInfo(track, metadata);
    }

    @Override
    public final void onHtmlFetched(String html, int statusCode) {
        // Only these result codes keep the fetched page
        switch (statusCode) {
            case -3:
            case -1:
                // Any other code leaves the previously stored lastHtml in place.
                owner.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
