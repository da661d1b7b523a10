/*
 * Moves MainActivity through a simulated timeline in 100 ms steps, and after each step it reduces
 * the screen to one string that is printed only when it differs from the last one. The
 * announcement goes in at 0.5 s through the listeners the activity registered with the shadow
 * NsdManager, so it reaches only listeners that already exist by then. Once the 11 s timeline is
 * over, the connect path passes to display, which reuses the ConnectionTest and DisplayTest
 * helpers and keeps advancing the looper until DisplayActivity finishes.
 */
package com.zensabex.caboose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, not a test: Robolectric plays Android, opens MainActivity as the launcher does,
 * lets the main looper and its clock run through the 10 s scan and prints what the main screen
 * shows each time it changes. The README's start command runs it; its test command does not.
 * With -Dserver=host:port (a server on this machine, such as stubs/DisplayServer.java) it also
 * plays the network's part of NSD: the server is found and resolved at that address. With
 * -Dconnect=true it then taps the server's row, and plays Android's part for the display screen:
 * it opens it, creates its surface, provides a decoder and sends a touch and a two-finger scroll.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // does.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty value means no server, so both the announcement and the connect path are
        // skipped.
        String server = System.getProperty("server", "");
        String shown = "";
        for (int ms = 0; ms <= 11000; ms += 100) {
            // If no discovery listener is registered by 500 ms, the loop in announce finds none
            // and the server never appears.
            if (ms == 500 && !server.isEmpty()) {
                int colon = server.lastIndexOf(':');
                announce(activity, "Display server", server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            }
            String screen = screen(activity);
            // An unchanged screen prints once, stamped with the time it first appeared.
            if (!screen.equals(shown)) {
                // For example, ms = 500 prints "  0.5 s".
                System.out.printf("%5.1f s  %s%n", ms / 1000.0, screen);
                shown = screen;
            }
            // Advances the paused main looper's clock by 100 ms and runs whatever falls due in
            // that window, so the screen read at step ms shows the state after ms of looper time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Boolean.getBoolean is true only when the connect property equals "true", ignoring case.
        if (!server.isEmpty() && Boolean.getBoolean("connect")) {
            display(activity);
        }
    }

    private static void display(MainActivity main) throws Exception {
        // A decoder that copies each input buffer to its output, with 65536-byte input and output
        // buffers, lets a video/avc codec be created under Robolectric.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        ((RecyclerView) main.findViewById(R.id.serverListView)).getChildAt(0).performClick();
        System.out.println("tapped the server: " + main.statusText.getText());
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still finds it.
        ConnectionTest.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Robolectric does not launch started activities itself, so the recorded intent is built
        // here, and DisplayActivity gets its extras from it.
        DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        System.out.println("display screen open (" + ShadowToast.getTextOfLatestToast() + ")");
        DisplayTest.createSurface(display);
        // The loop ends only when DisplayActivity finishes; the real 100 ms sleep gives socket
        // threads time to run between looper steps.
        for (int tenths = 1; !display.isFinishing(); tenths++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (tenths == 10) {
                DisplayTest.touch(display, MotionEvent.ACTION_DOWN, 500, 250);
                DisplayTest.touch(display, MotionEvent.ACTION_UP, 500, 250);
            } else if (tenths == 15) {
                DisplayTest.touch(display, MotionEvent.ACTION_DOWN, 400, 250);
                // Pointer index 1 shifted into the action's index bits adds a second finger, then
                // both fingers move up 100 px together.
                DisplayTest.touch(display, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 250, 600, 250);
                DisplayTest.touch(display, MotionEvent.ACTION_MOVE, 400, 150, 600, 150);
            } else if (tenths % 10 == 0 && display.videoDecoder != null) {
                System.out.println("frames decoded: " + display.videoDecoder.framesDecoded);
            }
        }
        System.out.println("display screen closes (" + ShadowToast.getTextOfLatestToast() + ")");
    }

    /** The network's part of NSD: the service is found, then resolved at host and port. */
    static NsdServiceInfo announce(MainActivity activity, String name, String host, int port) throws Exception {
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_caboose._tcp.");
        // Discovery reports the service before it has a host or port, and resolving fills these in
        // afterwards.
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_caboose._tcp.")) {
            listener.onServiceFound(service);
        }
        // A literal IP address needs no lookup here, but a host name is resolved at this point.
        service.setHost(InetAddress.getByName(host));
        service.setPort(port);
        // The same object, now carrying host and port, goes to the resolve listeners.
        for (NsdManager.ResolveListener listener : shadowOf(nsd).getResolveListeners(service)) {
            listener.onServiceResolved(service);
        }
        return service;
    }

    private static String screen(MainActivity activity) {
        StringBuilder rows = new StringBuilder();
        ViewGroup list = activity.findViewById(R.id.serverListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append("\n           row: ").append(((TextView) row.findViewById(R.id.serverName)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.serverAddress)).getText());
        }
        // "hidden" covers both INVISIBLE and GONE.
        return "status: " + activity.statusText.getText()
                + " | spinner: " + (activity.progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | scan button: " + (activity.scanButton.isEnabled() ? "on" : "off") + rows;
    }
}
