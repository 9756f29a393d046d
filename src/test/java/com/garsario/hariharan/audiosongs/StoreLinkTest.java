package com.garsario.hariharan.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {

    @Test
    public void amazonAppIdIsTheAppThatTheSublinkNames() {
        assertEquals("android?p=com.x", StoreLinkUtils.getAmazonAppId("details?id=com.x"));
        // A developer sublink names no app, so the result is an empty string.
        assertEquals("", StoreLinkUtils.getAmazonAppId("developer?id=Some+Dev"));
    }

    /** A context whose sublink string is given and where nothing takes a market:// link. */
    private static class NoMarketContext extends ContextWrapper {
        final List<String> viewed = new ArrayList<>();
        final Resources resources;

        NoMarketContext(final String sublink) {
            super(RuntimeEnvironment.getApplication());
            Resources base = getBaseContext().getResources();
            // getString answers the sublink for every id, so whichever string resource runIntent
            // reads, it gets the test's value.
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return sublink;
                }
            };
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself keeps code that switches to the application context on this
            // wrapper, where startActivity is overridden.
            return this;
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        @Override
        public void startActivity(Intent intent) {
            viewed.add(intent.getDataString());
            if ("market".equals(intent.getScheme())) {
                // The market link is recorded before it is rejected, so viewed holds both attempts
                // in order.
                throw new ActivityNotFoundException();
            }
        }
    }

    @Test
    public void withoutAMarketAppThePlayWebLinkIsViewed() {
        String[][] cases = {
                {"details?id=com.x", "http://play.google.com/store/apps/details?id=com.x"},
                {"developer?id=Dev", "http://play.google.com/store/apps/developer?id=Dev"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
        };
        for (String[] c : cases) {
            NoMarketContext context = new NoMarketContext(c[0]);
            new Googleplay_1593062371_fbba35e415().runIntent(context);
            assertEquals(Arrays.asList("market://" + c[0], c[1]), context.viewed);
        }
        // The fallback succeeds silently, so no toast is shown.
        assertNull(ShadowToast.getLatestToast());
    }
}
