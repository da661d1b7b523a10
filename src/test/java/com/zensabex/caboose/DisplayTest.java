/*
 * Tests DisplayActivity as MainActivity opens it: each test connects to a DisplayServer through a
 * discovered row, then builds the display from the Intent that MainActivity started. Decoding runs
 * on a ShadowMediaCodec codec whose processing waits on a latch, so a test can stall it to fill
 * the frame queue and release it later. The tests cover a config that waits for the surface,
 * codec-specific data for each codec, the drop and key-frame policy, disconnects, touch
 * normalisation against a 1000 x 500 surface, the control panel, the foreground service, and pause
 * and resume.
 */
package com.zensabex.caboose;

import static com.zensabex.caboose.ConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.display.VideoConfig;
import app.display.VideoDecoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.DisplayServer;

/** The display screen, opened as MainActivity opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    /**
     * Collects every MediaFormat the fake codec is configured with, in order, so the csd buffers
     * can be checked.
     */
    private final List<MediaFormat> configured = new ArrayList<>();
    /**
     * With count 1, every process call blocks; counting it down lets all waiting and later calls
     * through.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private DisplayServer server;
    private MainActivity main;
    private ActivityController<DisplayActivity> controller;
    private DisplayActivity display;

    @After
    public void tearDown() throws Exception {
        // Opening the gate first frees any codec thread still blocked before the server goes.
        gate.countDown();
        server.close();
    }

    /** Connects by tapping the server's row and opens the display screen from MainActivity's Intent. */
    private void open(int frames, String codec) throws Exception {
        server = new DisplayServer(0, null, frames);
        // Set between construction and start, so the codec is in place before any client connects.
        server.codec = codec;
        server.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.announce(main, "Desk", "127.0.0.1", server.port());
        ShadowLooper.idleMainLooper();
        ((RecyclerView) main.findViewById(R.id.serverListView)).getChildAt(0).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The display is built from the very Intent MainActivity started, so it opens with the
        // extras the app itself passes.
        controller = Robolectric.buildActivity(DisplayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        display = controller.get();
    }

    /** Android's part: the surface is created, 1000 x 500. */
    static void createSurface(DisplayActivity display) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(display.surfaceView).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that registers or removes holder callbacks
        // during the loop can't disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            // 1000 x 500 is the size touches are normalised against: x 250 becomes 0.25 and y 100
            // becomes 0.2.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1000, 500);
        }
    }

    /** The host's decoder: copies each frame once the gate is open, and keeps each format it gets. */
    private void provideDecoder(String mime, boolean open) {
        // With open, the gate is counted down before the codec exists, so it never blocks; with
        // false, frames stall until the test opens it.
        if (open) {
            gate.countDown();
        }
        // Both buffer sizes are 65536 bytes, the most one frame can take in and give out here.
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                try {
                    gate.await();
                    // Copies the whole input to the output, so each frame counts as decoded once
                    // the gate lets it past.
                    out.put(in);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the codec thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured.add(format);
            }
        }));
    }

    private long count(String line) {
        // Locks the list while streaming it, since the server's thread appends to it meanwhile.
        synchronized (server.received) {
            return server.received.stream().filter(line::equals).count();
        }
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        // duplicate reads without moving the buffer's own position, so the format's csd buffer
        // stays readable.
        buffer.duplicate().get(bytes);
        return bytes;
    }

    private static byte[] join(byte[]... parts) {
        // Puts 0 0 0 1 in front of each part, which is the layout the csd buffers are compared
        // with; all the parts together must fit in 64 bytes.
        ByteBuffer joined = ByteBuffer.allocate(64);
        for (byte[] part : parts) {
            joined.put(new byte[] {0, 0, 0, 1}).put(part);
        }
        // flip sets the limit to what was written, so only the joined bytes are returned.
        return bytes(joined.flip());
    }

    @Test
    public void configWaitsForTheSurfaceThenFramesAreDecodedUntilTheSurfaceGoes() throws Exception {
        provideDecoder("video/avc", true);
        open(-1, "h264");
        // A config that arrives before the surface is held as pending, with no decoder yet.
        waitFor(() -> display.getPendingState() != null);
        assertNull(display.videoDecoder);

        createSurface(display);
        // Creating the surface is what builds the decoder from the pending config.
        VideoDecoder decoder = display.videoDecoder;
        waitFor(() -> decoder.framesDecoded.get() >= 3);
        assertTrue(display.streaming);
        MediaFormat format = configured.get(0);
        assertEquals("video/avc", format.getString(MediaFormat.KEY_MIME));
        // For h264, csd-0 holds the sps alone with its prefix, and csd-1 holds the pps.
        assertArrayEquals(join(display.getLastState().sps), bytes(format.getByteBuffer("csd-0")));
        assertArrayEquals(join(display.getLastState().pps), bytes(format.getByteBuffer("csd-1")));

        for (SurfaceHolder.Callback callback : shadowOf(display.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface must drop the decoder, end streaming, and clear the old
            // decoder's running flag.
            callback.surfaceDestroyed(display.surfaceView.getHolder());
        }
        assertNull(display.videoDecoder);
        assertFalse(display.streaming);
        assertFalse(decoder.running.get());
    }

    @Test
    public void hevcJoinsItsParameterSetsInCsd0AndAnUnknownCodecFails() throws Exception {
        provideDecoder("video/hevc", true);
        open(-1, "hevc");
        createSurface(display);
        waitFor(() -> display.streaming);
        MediaFormat format = configured.get(0);
        VideoConfig config = display.getLastState();
        // For hevc, all three sets go into csd-0 in the order vps, sps, pps, and csd-1 stays
        // unset.
        assertArrayEquals(join(config.vps, config.sps, config.pps), bytes(format.getByteBuffer("csd-0")));
        assertFalse(format.containsKey("csd-1"));

        // open replaces the server field, so the first server is closed here; tearDown closes only
        // the last one.
        server.close();
        open(-1, "vp9");
        createSurface(display);
        // vp9 lies outside the codecs handled, so configuring fails and the toast reports it.
        waitFor(() -> "Failed to configure video decoder".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(display.streaming);
    }

    @Test
    public void aFullQueueDropsTheOldestAndEvery30thDropSkipsToAKeyFrameWithAPing() throws Exception {
        // The gate stays shut, so the codec blocks on its first frame and later frames pile up in
        // the queue.
        provideDecoder("video/avc", false);
        open(-1, "h264");
        createSurface(display);
        waitFor(() -> display.videoDecoder != null && display.videoDecoder.skipUntilKeyFrame);
        VideoDecoder decoder = display.videoDecoder;
        // At least 30 drops have set the skip flag and fewer than 60 have happened; the queue sits
        // at its size of 5.
        assertTrue(decoder.framesDropped.get() >= 30 && decoder.framesDropped.get() < 60);
        assertEquals(5, decoder.frameQueue.size());
        waitFor(() -> count("ping") == 2);

        // Opening the gate lets the codec run, after which the skip flag must clear and decoding
        // must resume.
        gate.countDown();
        waitFor(() -> !decoder.skipUntilKeyFrame && decoder.framesDecoded.get() >= 3);
    }

    @Test
    public void withNoDecoderFrames1And31PingAndTheServersDisconnectClosesTheScreen() throws Exception {
        // With no decoder and no surface, the server sends 45 frames and then ends the connection,
        // which it records as a closed line.
        open(45, "h264");
        waitFor(() -> count("closed") == 1);
        // Two pings, for frames 1 and 31 as the test name gives.
        assertEquals(2, count("ping"));
        waitFor(display::isFinishing);
        assertEquals("Disconnected from Mac", ShadowToast.getTextOfLatestToast());

        // The first screen is fully destroyed before the user connects again, so no display from
        // the first connection is still alive.
        controller.pause().stop().destroy();
        // The main thread runs on, as a device's does, before the user taps the server again.
        Thread.sleep(200);
        // Running whatever the ended connection posted now ensures none of it can close the screen
        // opened next.
        ShadowLooper.idleMainLooper();
        ((RecyclerView) main.findViewById(R.id.serverListView)).getChildAt(0).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        DisplayActivity again = Robolectric.buildActivity(DisplayActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The new screen must stay open despite the previous connection's disconnect.
        assertFalse(again.isFinishing());
    }

    /** Android's part: a touch on the surface, one x and y a pointer. */
    static void touch(DisplayActivity display, int action, float... xy) {
        // Integer division drops an odd trailing value, so five values make two pointers.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the index, so the first pointer is id 0, which matches pointerId
            // in the touch JSON.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 0.5f;
        }
        // Every pointer comes from the touchscreen source with pressure 0.5, which the server must
        // receive unchanged.
        MotionEvent event = MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        display.surfaceView.dispatchTouchEvent(event);
    }

    private JSONObject received(String kind, int index) throws Exception {
        List<String> lines = new ArrayList<>();
        synchronized (server.received) {
            server.received.stream().filter(line -> line.startsWith(kind + " ")).forEach(lines::add);
        }
        // index counts only lines of this kind, in arrival order; the JSON body follows the kind
        // word and its space.
        return new JSONObject(lines.get(index).substring(kind.length() + 1));
    }

    @Test
    public void touchesAndTwoFingerScrollsReachTheServerNormalised() throws Exception {
        open(-1, "h264");
        createSurface(display);
        touch(display, MotionEvent.ACTION_DOWN, 250, 100);
        touch(display, MotionEvent.ACTION_MOVE, 400, 100);
        touch(display, MotionEvent.ACTION_UP, 400, 100);
        touch(display, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger's arrival carries pointer index 1 in the action bits; the server gets
        // it as touch 4 with action 0.
        touch(display, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100);
        // Both fingers move 100 px right and 50 px down, which must produce a single scroll.
        touch(display, MotionEvent.ACTION_MOVE, 200, 150, 400, 150);
        waitFor(() -> server.received.stream().anyMatch(line -> line.startsWith("scroll ")));

        // Coordinates are divided by the surface size: 250/1000 = 0.25 and 100/500 = 0.2.
        JSONObject down = received("touch", 0);
        assertEquals(0, down.getInt("action"));
        assertEquals(0, down.getInt("pointerId"));
        assertEquals(0.25, down.getDouble("x"), 1e-6);
        assertEquals(0.2, down.getDouble("y"), 1e-6);
        assertEquals(0.5, down.getDouble("pressure"), 1e-6);
        // Actions go out as Android's codes, so a move is 2 and an up is 1.
        assertEquals(2, received("touch", 1).getInt("action"));
        assertEquals(1, received("touch", 2).getInt("action"));
        assertEquals(0, received("touch", 4).getInt("action"));
        JSONObject scroll = received("scroll", 0);
        // The move of 100 by 50 px is 0.1 by 0.1 of the surface, sent with its sign reversed; x
        // and y are the first finger's new position, 200/1000 and 150/500.
        assertEquals(-0.1, scroll.getDouble("deltaX"), 1e-6);
        assertEquals(-0.1, scroll.getDouble("deltaY"), 1e-6);
        assertEquals(0.2, scroll.getDouble("x"), 1e-6);
        assertEquals(0.3, scroll.getDouble("y"), 1e-6);
        assertTrue(scroll.getLong("timestamp") > 0);
        assertEquals(1, server.received.stream().filter(line -> line.startsWith("scroll ")).count());
    }

    @Test
    public void controlPanelSwapsWithTheExpandButtonMinimizeKeepsAndDisconnectCloses() throws Exception {
        open(-1, "h264");
        assertEquals(View.VISIBLE, display.expandButton.getVisibility());
        // The panel starts hidden behind the expand button, and the two are shown one at a time.
        assertEquals(View.GONE, display.controlPanel.getVisibility());

        display.expandButton.performClick();
        assertEquals(View.GONE, display.expandButton.getVisibility());
        assertEquals(View.VISIBLE, display.controlPanel.getVisibility());
        display.findViewById(R.id.collapseButton).performClick();
        assertEquals(View.VISIBLE, display.expandButton.getVisibility());
        assertEquals(View.GONE, display.controlPanel.getVisibility());
        // Back toggles the panel instead of closing the screen: the first press shows it and the
        // second hides it.
        display.onBackPressed();
        assertEquals(View.VISIBLE, display.controlPanel.getVisibility());
        display.onBackPressed();
        assertEquals(View.GONE, display.controlPanel.getVisibility());
        assertFalse(display.isFinishing());

        display.findViewById(R.id.minimizeButton).performClick();
        // Minimising sends the task to the back but keeps the connection up.
        assertTrue(shadowOf(display).isTaskMovedToBack());
        assertTrue(display.networkClient.getConnected());
        // Disconnect ends the connection and finishes the screen, and the server records the
        // close.
        display.findViewById(R.id.disconnectButton).performClick();
        assertFalse(display.networkClient.getConnected());
        assertTrue(display.isFinishing());
        waitFor(() -> count("closed") == 1);
    }

    @Test
    public void foregroundServiceShowsASilentOngoingNotificationAndHoldsAWakeLock() throws Exception {
        open(-1, "h264");
        // Opening the display starts ConnectionService; the service is built from that Intent with
        // start id 1.
        Intent started = shadowOf(display).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), started.getComponent().getClassName());
        ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class, started).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The notification is ongoing, sits on a low-importance channel that makes no sound, and
        // opens DisplayActivity when tapped.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager manager = service.get().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification.getChannelId()).getImportance());
        assertEquals(DisplayActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Destroying the display stops the service, and the service's own destroy releases the
        // wake lock.
        controller.pause().stop().destroy();
        assertEquals(ConnectionService.class.getName(), shadowOf(display).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void whilePausedNothingIsAppliedAndResumeRestartsOrClosesOnALostConnection() throws Exception {
        provideDecoder("video/avc", true);
        open(-1, "h264");
        createSurface(display);
        waitFor(() -> display.streaming);
        VideoDecoder first = display.videoDecoder;
        controller.pause();
        // The short sleep lets in-flight work settle before the frame count is sampled; nothing
        // may change it in the next 300 ms, even after idling.
        Thread.sleep(50);
        long frames = display.getFrameCount();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(frames, display.getFrameCount());

        controller.resume();
        // Resuming builds a fresh decoder, which must decode again.
        waitFor(() -> display.videoDecoder != first && display.videoDecoder.framesDecoded.get() >= 1);
        assertNotSame(first, display.videoDecoder);

        server.close();
        // The server sends 40 frames, then ends the connection while the screen is paused.
        open(40, "h264");
        controller.pause();
        waitFor(() -> "Disconnected from Mac".equals(ShadowToast.getTextOfLatestToast()));
        // While paused, the disconnect only shows its toast; closing waits for resume, which
        // reports the lost connection.
        assertFalse(display.isFinishing());
        controller.resume();
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
        assertTrue(display.isFinishing());
    }
}
