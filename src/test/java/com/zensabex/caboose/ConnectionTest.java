/*
 * Drives MainActivity's manual-connect dialog against DisplayServer instances listening on
 * localhost, then checks what each server received, the toasts and status text, and whether
 * DisplayActivity was started. Network work happens off the main thread and is posted back, so
 * every wait goes through waitFor, which keeps the main looper running until a condition holds.
 * Servers are registered when started and closed in tearDown, so no test leaves a port open.
 */
package com.zensabex.caboose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.display.NetworkClient;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.DisplayServer;

/** Connecting from the main screen to the stand-in server, run in this process. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Holds every server made by server(), so tearDown can close them even after a failed
     * assertion.
     */
    private final List<DisplayServer> servers = new ArrayList<>();
    /**
     * setup takes the activity through create, start and resume, which already starts the server
     * search.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void tearDown() throws Exception {
        activity.finish();
        for (DisplayServer server : servers) {
            server.close();
        }
    }

    /**
     * Port 0 lets the system pick a free port, read back through port(); a non-null refusal makes
     * the server reject the handshake with that text, and the tests pass -1 frames where the link
     * should stay up and a count where the server should end it.
     */
    private DisplayServer server(int port, String refusal, int frames) throws Exception {
        DisplayServer server = new DisplayServer(port, refusal, frames).start();
        servers.add(server);
        return server;
    }

    /** Runs the main looper until the condition holds, as the app's threads post to it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs nothing;
        // otherwise the loop fails with "timed out" once 6000 ms have passed, and between checks
        // it runs pending main-looper tasks and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 6000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Types the address and port into the manual dialog and presses Connect. */
    private void connectByDialog(String host, String port) {
        activity.findViewById(R.id.manualConnectButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ipInput)).setText(host);
        ((EditText) dialog.findViewById(R.id.portInput)).setText(port);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the Connect click posted, so the status text is current when the test reads
        // it.
        ShadowLooper.idleMainLooper();
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    @Test
    public void acceptedHandshakeCarriesTheScreenAndOpensTheDisplay() throws Exception {
        DisplayServer server = server(0, null, -1);
        connectByDialog("127.0.0.1", String.valueOf(server.port()));
        // peekNextStartedActivity leaves the Intent in place, so getNextStartedActivity below
        // still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // Each received line is a kind word, a space and the JSON body; the handshake is the first
        // line.
        JSONObject handshake = new JSONObject(server.received.get(0).substring("handshake ".length()));
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        assertEquals(metrics.widthPixels, handshake.getInt("screenWidth"));
        assertEquals(metrics.heightPixels, handshake.getInt("screenHeight"));
        assertEquals(metrics.density, handshake.getDouble("screenDensity"), 0.001);
        // The codec list must be exactly h264 then hevc, in that order.
        assertEquals("[\"h264\",\"hevc\"]", handshake.getJSONArray("supportedCodecs").toString());
        assertEquals("Connected to Stand-in on port " + server.port(), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refusedOrUnreachableServerShowsTheErrorAndTurnsScanOn() throws Exception {
        DisplayServer server = server(0, "busy", -1);
        connectByDialog("127.0.0.1", String.valueOf(server.port()));
        waitFor(() -> status().contains("Connection rejected: busy"));
        assertTrue(activity.scanButton.isEnabled());
        assertEquals("Connection rejected: busy", ShadowToast.getTextOfLatestToast());

        // Binding and then closing a socket yields a port with nothing listening, so the attempt
        // fails outright instead of being rejected by a server.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        connectByDialog("127.0.0.1", String.valueOf(closed.getLocalPort()));
        waitFor(() -> status().contains("Connection failed: "));
    }

    @Test
    public void manualDialogFallsBackToPort5050AndIgnoresAnEmptyAddress() throws Exception {
        // An empty address does nothing, so the status still shows the start-up search text.
        connectByDialog("", "6000");
        assertEquals("Searching for servers…", status());

        DisplayServer server = server(5050, null, -1);
        // 99999999999 lies beyond the int range, so the port falls back to 5050, where this server
        // listens.
        connectByDialog("127.0.0.1", "99999999999");
        assertEquals("Connecting to Manual…", status());
        waitFor(() -> !server.received.isEmpty());
        assertTrue(server.received.get(0).startsWith("handshake "));
    }

    @Test
    public void serverDisconnectSetsTheMainScreenToDisconnected() throws Exception {
        // A frame count of 3 makes the server end the connection, which the main screen must then
        // report.
        DisplayServer server = server(0, null, 3);
        connectByDialog("127.0.0.1", String.valueOf(server.port()));
        waitFor(() -> status().equals("Disconnected"));
    }

    @Test
    public void queuedPacketsArriveInOrderAndAPingFollowsWhenNothingIsSent() throws Exception {
        DisplayServer server = server(0, null, -1);
        connectByDialog("127.0.0.1", String.valueOf(server.port()));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        NetworkClient client = ((CabooseApplication) activity.getApplication()).getNetworkClient();
        List<String> touches = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // "0." + i gives 0.0 up to 0.19; i = 1 and i = 10 give 0.1 and 0.10, which are equal
            // numbers but different text, so the exact text comparison below still tells every
            // touch apart.
            String touch = "{\"action\":2,\"pointerId\":0,\"x\":0." + i + ",\"y\":0.5}";
            touches.add("touch " + touch);
            client.sendPacket((byte) 0x40, touch.getBytes(StandardCharsets.UTF_8));
        }
        long sent = System.currentTimeMillis();
        // 22 lines are the handshake, the 20 touches and one ping.
        waitFor(() -> server.received.size() == 22);
        assertEquals(touches, server.received.subList(1, 21));
        assertEquals("ping", server.received.get(21));
        long quiet = System.currentTimeMillis() - sent;
        // The ping must come about one heartbeat interval after the sends, at most 500 ms early or
        // 1000 ms late, showing that the heartbeat waits out a quiet interval after sending.
        assertTrue(quiet > NetworkClient.HEARTBEAT_INTERVAL_MS - 500 && quiet < NetworkClient.HEARTBEAT_INTERVAL_MS + 1000);
    }
}
