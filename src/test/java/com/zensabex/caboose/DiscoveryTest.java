/*
 * Checks MainActivity's NSD search by playing the network's side: Start.announce presents a
 * resolved service, and the tests then read the list rows, the status text and the registered
 * discovery listeners. Rows are keyed by host and port, the search ends after ten seconds, a
 * rescan replaces the listener, and tapping a row connects to that row's host and port.
 */
package com.zensabex.caboose;

import static com.zensabex.caboose.Start.announce;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.display.ServerInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.DisplayServer;

/** Finding servers by NSD on the main screen; the tests play only the network's part. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    private final RecyclerView list = activity.findViewById(R.id.serverListView);

    private List<NsdManager.DiscoveryListener> discoveries() {
        // Returns the listeners the activity registered for the service type it searches.
        return shadowOf(nsd).getDiscoveryListeners("_caboose._tcp.");
    }

    private String row(int i) {
        // Reads the RecyclerView's laid-out children, so the main looper must be idled before
        // reading; each row gives the name, then host:port.
        View row = list.getChildAt(i);
        return ((TextView) row.findViewById(R.id.serverName)).getText() + " "
                + ((TextView) row.findViewById(R.id.serverAddress)).getText();
    }

    @Test
    public void resolvedServicesAreListedOncePerHostAndPort() throws Exception {
        NsdServiceInfo first = announce(activity, "Desk", "127.0.0.1", 6001);
        // The status changes as soon as the first service arrives, without any idling.
        assertEquals("Found servers", activity.statusText.getText().toString());
        NsdServiceInfo second = announce(activity, "Laptop", "127.0.0.2", 6002);
        // The same host and port under another name adds no row, and the first name stays, as
        // row(0) shows.
        announce(activity, "Desk again", "127.0.0.1", 6001);
        ShadowLooper.idleMainLooper();

        // Each resolve gets its own listener object instead of one shared between services.
        assertNotSame(shadowOf(nsd).getResolveListeners(first).get(0), shadowOf(nsd).getResolveListeners(second).get(0));
        assertEquals(2, list.getChildCount());
        assertEquals("Desk 127.0.0.1:6001", row(0));
        assertEquals("Laptop 127.0.0.2:6002", row(1));

        // After ten seconds the search ends; because servers are listed, the status asks for a
        // choice instead of reporting that none were found.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("Select a server", activity.statusText.getText().toString());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertTrue(activity.scanButton.isEnabled());
    }

    @Test
    public void entriesWithoutANameHashAlikeWhenEqual() {
        // A null name must still let equal entries hash alike, so the set finds the second copy.
        Set<ServerInfo> entries = new HashSet<>(List.of(new ServerInfo(null, "127.0.0.1", 5050)));
        assertTrue(entries.contains(new ServerInfo(null, "127.0.0.1", 5050)));
    }

    @Test
    public void scanAgainEmptiesTheListAndKeepsOneDiscoveryRunning() throws Exception {
        announce(activity, "Desk", "127.0.0.1", 6001);
        // Letting the search time out re-enables the scan button, which stays disabled while a
        // search runs.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        NsdManager.DiscoveryListener earlier = discoveries().get(0);

        activity.scanButton.performClick();
        ShadowLooper.idleMainLooper();
        // A rescan replaces the discovery listener instead of adding another one, and it empties
        // the list.
        assertEquals(1, discoveries().size());
        assertNotSame(earlier, discoveries().get(0));
        assertEquals(0, list.getChildCount());
        assertEquals("Searching for servers…", activity.statusText.getText().toString());
    }

    @Test
    public void failedDiscoveryStartShowsAnErrorAndTurnsScanOn() {
        // Calls the failure callback directly, as the system would when discovery can't start.
        discoveries().get(0).onStartDiscoveryFailed("_caboose._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        assertEquals("Service discovery failed", ShadowToast.getTextOfLatestToast());
        assertEquals("Error: Service discovery failed", activity.statusText.getText().toString());
        assertTrue(activity.scanButton.isEnabled());
    }

    @Test
    public void tappingARowConnectsToItsHostAndPort() throws Exception {
        // This class has no tearDown, so the server is closed at the end of the test.
        DisplayServer server = new DisplayServer(0, null, -1).start();
        announce(activity, "Desk", "127.0.0.1", server.port());
        ShadowLooper.idleMainLooper();
        list.getChildAt(0).performClick();
        // The status text uses the tapped row's name.
        assertEquals("Connecting to Desk…", activity.statusText.getText().toString());
        ConnectionTest.waitFor(() -> !server.received.isEmpty());
        assertTrue(server.received.get(0).startsWith("handshake "));
        server.close();
    }
}
