/*
 * Exercises four library pieces directly under Robolectric, so Android classes such as Handler,
 * Message and TextPaint work on the JVM: the async handler factory, TextLayoutSettings equality,
 * DecoderStartTask releasing after a failing runnable, and SendPacketAction turning a config
 * packet into a VideoConfig for the client's listener. Each test builds its own objects, so the
 * tests share no state.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import app.decoder.DecoderStartTask;
import app.display.ClientCallbacks;
import app.display.NetworkClient;
import app.display.PacketHeader;
import app.display.SendPacketAction;
import app.display.VideoConfig;
import app.display.VideoFrameHeader;
import app.handler.MainThreadHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import text.TextLayoutSettings;

/** The library pieces that the screens don't call, through the packages they are built on. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void asyncHandlerSendsAsynchronousMessages() {
        Handler handler = MainThreadHandler.createAsyncHandler(Looper.getMainLooper());
        // The handler is the message's target, so sendMessage goes through it; the empty Runnable
        // only gives the message something to carry, because the test checks just the asynchronous
        // flag the handler set.
        Message message = Message.obtain(handler, () -> { });
        handler.sendMessage(message);
        assertTrue(message.isAsynchronous());
    }

    /**
     * Only size, paint flags and direction vary here; break strategy and hyphenation stay fixed,
     * so each inequality below comes from the one attribute that changed.
     */
    private static TextLayoutSettings settings(float size, int flags, boolean rtl) {
        TextPaint paint = new TextPaint(flags);
        paint.setTextSize(size);
        return new TextLayoutSettings(paint, rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR,
                Layout.BREAK_STRATEGY_HIGH_QUALITY, Layout.HYPHENATION_FREQUENCY_NORMAL);
    }

    @Test
    public void textLayoutSettingsCompareThePaintsAttributesAndTheDirection() {
        assertEquals(settings(14, 0, false), settings(14, 0, false));
        // Equal settings must also hash alike, or they would misbehave as keys in a HashMap or
        // HashSet.
        assertEquals(settings(14, 0, false).hashCode(), settings(14, 0, false).hashCode());
        assertNotEquals(settings(14, 0, false), settings(15, 0, false));
        assertNotEquals(settings(14, 0, false), settings(14, TextPaint.UNDERLINE_TEXT_FLAG, false));
        assertNotEquals(settings(14, 0, false), settings(14, 0, true));
    }

    @Test
    public void runAndReleaseReleasesEvenWhenTheRunnableThrows() {
        List<String> released = new ArrayList<>();
        // The casts pick kind 1's types for the two lambdas; the Runnable throws, and run must
        // pass that exception on while still calling release exactly once.
        DecoderStartTask task = new DecoderStartTask((executor.ReleasingTask) () -> released.add("released"), 1,
                (Runnable) () -> { throw new IllegalStateException("failed"); });
        assertThrows(IllegalStateException.class, task::run);
        assertEquals(List.of("released"), released);
    }

    @Test
    public void sendPacketActionHandsAVideoConfigToTheListener() throws Exception {
        List<VideoConfig> configs = new ArrayList<>();
        NetworkClient client = new NetworkClient(RuntimeEnvironment.getApplication());
        // Only onMessage records anything, so a packet routed to any other callback leaves configs
        // empty and fails the size check.
        client.listener = new ClientCallbacks() {
            public void onServerFound(String name, String address, int port) { }
            public void onInfo(String message) { }
            public void onError(String error) { }
            public void onMessage(VideoConfig config) { configs.add(config); }
            public void onData(VideoFrameHeader header, byte[] data) { }
            public void onDisconnected() { }
        };
        byte[] payload = ("{\"codec\":\"hevc\",\"width\":1920,\"height\":1080,\"frameRate\":60,\"bitrate\":8000000,"
                + "\"keyFrameInterval\":120,\"sps\":\"QgE=\",\"pps\":\"RAE=\"}").getBytes(StandardCharsets.UTF_8);
        // Header and payload form one packet of type MSG_VIDEO_CONFIG under the client's own magic
        // value, which is the case the action must route to onMessage.
        PacketHeader header = new PacketHeader(NetworkClient.PACKET_MAGIC, NetworkClient.MSG_VIDEO_CONFIG, (byte) 0, (short) 0, payload.length);

        // runBlocking runs the action as its coroutine body and returns only when it has finished,
        // so the listener has already been called by the next line.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new SendPacketAction(client, header, payload, null));
        assertEquals(1, configs.size());
        VideoConfig config = configs.get(0);
        assertEquals("hevc", config.codec);
        assertEquals(1920, config.width);
        assertEquals(60, config.getFrameRate());
        // sps arrives as a JSON string and leaves as bytes, checked by its first byte; vps is
        // absent from the JSON, so it stays null.
        assertEquals(0x42, config.sps[0]);
        assertNull(config.vps);
    }
}
