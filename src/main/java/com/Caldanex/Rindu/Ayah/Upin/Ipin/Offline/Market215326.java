package com.Caldanex.Rindu.Ayah.Upin.Ipin.Offline;

import android.content.Context;
import android.widget.Toast;

public class Market215326
{
    public void runIntent(Context activity)
    {
        String link = activity.getApplicationContext().getResources().getString(R.string.Market215326_sublink);
        if (LinkOpener.isAmazonDevice()) {
            String appID = LinkOpener.extractAppId(link);
            // An empty app id means the link can't be mapped, so the user gets a toast instead.
            if (appID.length() > 0) {
                String uri = "amzn://apps/" + appID;
                String alternateUri = "http://www.amazon.com/gp/mas/dl/" + appID;
                LinkOpener.openLink(activity, uri, alternateUri);
            } else {
                // If we cannot handle the link, notify the user.
                Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (LinkOpener.isAlternateStore()) {
            String primarySpecificUri = LinkOpener.resolveStoreLink(activity, link);
            // A null or empty resolved link opens nothing and shows no message.
            if ((primarySpecificUri != null) && !primarySpecificUri.equals("")) {
                LinkOpener.openLink(activity, primarySpecificUri, primarySpecificUri);
            }
        } else {
            // Generate URI
            String uri = "market://" + link;
            String alternateUri = "";
            if (link.startsWith("details?") || link.startsWith("developer?")) {
                alternateUri = "http://play.google.com/store/apps/" + link;
            } else if (link.startsWith("dev?")) {
                alternateUri = "https://play.google.com/store/apps/" + link;
            } else {
                alternateUri = "http://play.google.com/store/" + link;
            }
            LinkOpener.openLink(activity, uri, alternateUri);
        }
    }
}
