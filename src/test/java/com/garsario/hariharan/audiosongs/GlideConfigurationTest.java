/*
 * Checks that GlideConfiguration.applyOptions asks the builder for ARGB_8888 decoding. An
 * anonymous GlideBuilder records the format passed to setDecodeFormat in a one-slot array, which
 * the anonymous class can write to because the array reference is final.
 */
package com.garsario.hariharan.audiosongs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void moduleAsksForArgb8888() {
        final DecodeFormat[] asked = new DecodeFormat[1];
        Context context = RuntimeEnvironment.getApplication();
        GlideBuilder builder = new GlideBuilder(context) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                asked[0] = decodeFormat;
                // Calls through to the real setter so the builder is configured as it would be
                // without the override.
                return super.setDecodeFormat(decodeFormat);
            }
        };
        new GlideConfiguration().applyOptions(context, builder);
        // If applyOptions never calls setDecodeFormat, the slot stays null and this fails.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, asked[0]);
    }
}
