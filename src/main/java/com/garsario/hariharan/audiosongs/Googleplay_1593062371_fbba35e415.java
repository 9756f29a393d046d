/*
 * Opens the store page named by a string resource, choosing Amazon, an alternate store or Google
 * Play by build type. On Google Play, a link starting with "details?" or "developer?" has "apps/"
 * added to the web fallback prefix, and a "dev?" link uses the HTTPS fallback. A missing Amazon
 * app id shows a toast, while an empty alternate-store link does nothing.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1593062371_fbba35e415 {
    public void runIntent(Context context) {
        String newUrl = context.getApplicationContext().getResources().getString(R.string.Googleplay_1593062371_fbba35e415_sublink);
        // Check if we are on an Amazon device
        if (StoreLinkUtils.isAmazonBuild()) {
            String asin = StoreLinkUtils.getAmazonAppId(newUrl);
            if (asin.length() > 0) {
                StoreLinkUtils.openUri(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (StoreLinkUtils.isAlternateStoreBuild()) {
            String storeLink = StoreLinkUtils.getStoreLink(context, newUrl);
            if (storeLink != null && !storeLink.equals("")) {
                StoreLinkUtils.openUri(context, storeLink, storeLink);
            }
        } else {
            String baseprefix = "market://";
            String httpbaseprefix = "http://play.google.com/store/";
            if (newUrl.startsWith("details?") || newUrl.startsWith("developer?")) {
                httpbaseprefix = "http://play.google.com/store/apps/";
            } else if (newUrl.startsWith("dev?")) {
                httpbaseprefix = "https://play.google.com/store/apps/";
            }
            StoreLinkUtils.openUri(context, baseprefix + newUrl, httpbaseprefix + newUrl);
        }
    }
}
