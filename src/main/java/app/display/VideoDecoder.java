/*
 * Owns the hardware decoder and the two threads that drive it, which share this object's codec,
 * running flag, frame queue and counters. Frames wait in a five-slot queue until the input thread
 * feeds them to the codec, and the output thread renders decoded buffers. stop() clears running,
 * wakes both threads and briefly joins them, then stops and releases the codec and empties the
 * queue.
 */
package app.display;

import android.media.MediaCodec;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class VideoDecoder {

    public final AtomicBoolean running = new AtomicBoolean(false);
    public boolean started;
    public FrameListener listener;
    /**
     * Read by the input thread on every frame; while it is set, non-key frames are counted as
     * dropped. It is volatile so a change made on another thread is seen.
     */
    public volatile boolean skipUntilKeyFrame = false;

    public MediaCodec codec;
    public Thread inputThread;
    public Thread outputThread;

    public final AtomicLong framesQueued = new AtomicLong(0);
    public final AtomicLong framesDecoded = new AtomicLong(0);
    public final AtomicLong framesDropped = new AtomicLong(0);

    // Frames waiting to be fed to the codec.
    public final ArrayBlockingQueue<FrameData> frameQueue = new ArrayBlockingQueue<>(5);

    // Stops the decoder threads and releases the codec.
    public final void stop() {
        // Clearing running first ends both worker loops at their next check, so the interrupt only
        // has to break the input thread out of its queue poll.
        this.running.set(false);

        // Wake the input thread if it is waiting for a frame.
        Thread thread = this.inputThread;
        if (thread != null) {
            thread.interrupt();
        }

        // Wake the output thread.
        Thread thread2 = this.outputThread;
        if (thread2 != null) {
            thread2.interrupt();
        }

        try {
            // Give the threads a moment to finish.
            Thread thread3 = this.inputThread;
            if (thread3 != null) {
                thread3.join(100L);
            }
            Thread thread4 = this.outputThread;
            if (thread4 != null) {
                thread4.join(100L);
            }
        } catch (Exception ignored) {
        }

        this.inputThread = null;
        this.outputThread = null;

        try {
            MediaCodec mediaCodec = this.codec;
            if (mediaCodec != null) {
                mediaCodec.stop();
            }
        } catch (Exception ignored) {
        }

        this.frameQueue.clear();

        try {
            MediaCodec mediaCodec2 = this.codec;
            if (mediaCodec2 != null) {
                mediaCodec2.release();
            }
        } catch (Exception ignored) {
        }

        this.codec = null;
        this.started = false;
    }
}
