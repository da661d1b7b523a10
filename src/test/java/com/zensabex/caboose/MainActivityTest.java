/*
 * Checks MainActivity's start-up search: one NSD discovery listener for the service type, a
 * searching status with the progress bar shown and scan disabled, and then, after ten seconds with
 * nothing announced, a no-servers status, the bar hidden and scan enabled again.
 */
package com.zensabex.caboose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSearchesForTenSecondsThenSaysNoServersFound() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);

        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_caboose._tcp.").size());
        assertEquals("Searching for servers…", activity.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertFalse(activity.scanButton.isEnabled());

        // Advances the main looper's clock by ten seconds and runs what falls due, which ends the
        // search.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("No servers found", activity.statusText.getText().toString());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.scanButton.isEnabled());
    }
}
