package com.zensabex.caboose;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, not a test: Robolectric plays Android, opens MainActivity as the launcher does,
 * lets the main looper and its clock run through the 10 s scan and prints what the main screen
 * shows each time it changes. The README's start command runs it; its test command does not.
 * With -Dserver=host:port (a server on this machine, such as stubs/DisplayServer.java) it also
 * plays the network's part of NSD: the server is found and resolved at that address.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String server = System.getProperty("server", "");
        String shown = "";
        for (int ms = 0; ms <= 11000; ms += 100) {
            if (ms == 500 && !server.isEmpty()) {
                int colon = server.lastIndexOf(':');
                announce(activity, "Display server", server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
            }
            String screen = screen(activity);
            if (!screen.equals(shown)) {
                System.out.printf("%5.1f s  %s%n", ms / 1000.0, screen);
                shown = screen;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The network's part of NSD: the service is found, then resolved at host and port. */
    static NsdServiceInfo announce(MainActivity activity, String name, String host, int port) throws Exception {
        NsdManager nsd = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType("_caboose._tcp.");
        for (NsdManager.DiscoveryListener listener : shadowOf(nsd).getDiscoveryListeners("_caboose._tcp.")) {
            listener.onServiceFound(service);
        }
        service.setHost(InetAddress.getByName(host));
        service.setPort(port);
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
        return "status: " + activity.statusText.getText()
                + " | spinner: " + (activity.progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " | scan button: " + (activity.scanButton.isEnabled() ? "on" : "off") + rows;
    }
}
