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
    public final void onMetadataLoaded(TrackMetadata metadata) {
        owner.showStreamInfo(track, metadata);
    }

    @Override
    public final void onFailure(String url, int statusCode) {
        // Only these result codes keep the stream's address, so its status page is not fetched again
        switch (statusCode) {
            case HtmlFetchTask.HTTP_ERROR:
            case HtmlFetchTask.NOT_A_STATUS_PAGE:
                // Any other code leaves the previously stored lastHtml in place.
                owner.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
