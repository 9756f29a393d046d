/*
 * App-store link helpers: they detect an Amazon device, turn a Play sublink into an Amazon app id,
 * and view a link with one fallback before giving up with a toast.
 */
package com.garsario.hariharan.audiosongs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

public class StoreLinkUtils {
    public static boolean isAmazonBuild() {
        // Checks the device maker, not how the app was packaged; case is ignored, so "AMAZON" also
        // matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // This build targets no store other than Google Play and Amazon's.
    public static boolean isAlternateStoreBuild() {
        return false;
    }

    // No alternate store, so no link to it.
    public static String getStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * What follows "amzn://apps/" or ".../gp/mas/dl/" for the app that a Play "details?id="
     * sublink names; empty for any other sublink, such as a developer page.
     */
    public static String getAmazonAppId(String sublink) {
        // Example: "details?id=com.example.app" gives "android?p=com.example.app"; a details
        // sublink with no id parameter also ends in the empty string.
        String id = sublink.startsWith("details?") ? Uri.parse(sublink).getQueryParameter("id") : null;
        return id != null ? "android?p=" + id : "";
    }

    /**
     * Views uri, or fallbackUri where nothing takes uri, or shows a toast where nothing takes
     * either.
     */
    public static void openUri(Context context, String uri, String fallbackUri) {
        // The first link whose activity starts returns at once, so fallbackUri is only tried when
        // nothing handles uri.
        for (String link : new String[] {uri, fallbackUri}) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link.
            }
        }
        // Reached only when both links threw ActivityNotFoundException.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
