/*
 * Runs one of three actions chosen by kind: apply a typeface to a target, run a payload runnable
 * and then release its task, or replace the activity's video decoder with a new one built from a
 * VideoConfig. The decoder path builds a MediaFormat with codec-specific data and creates a
 * MediaCodec that renders to the activity's surface. It then starts the codec and two worker
 * threads. Only after that does it mark the activity as streaming and send a ping. State is shared
 * through the activity's videoDecoder, surfaceView, networkClient and streaming fields.
 */
package app.decoder;

import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.Toast;

import com.zensabex.caboose.DisplayActivity;

import app.display.CodecWorker;
import app.display.NetworkClient;
import app.display.VideoConfig;
import app.display.VideoDecoder;

import executor.ReleasingTask;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

/** Runnable shared by several call sites; {@code kind} selects which action runs. */
public final class DecoderStartTask implements Runnable {
    /**
     * 0 applies a typeface, 1 runs and releases, and any other value starts the decoder; target
     * and payload are cast to that branch's types, so a mismatched pair fails with
     * ClassCastException inside run.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * The constructor takes target first, unlike the field order.
     */
    public DecoderStartTask(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object payload = this.payload;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((FontTarget) target).applyTypeface((Typeface) payload);
                return;
            case 1:
                ReleasingTask task = (ReleasingTask) target;
                Runnable runnable = (Runnable) payload;
                try {
                    runnable.run();
                    return;
                } finally {
                    task.release();
                }
            default:
                DisplayActivity activity = (DisplayActivity) target;
                VideoConfig config = (VideoConfig) payload;
                // The old decoder is stopped before the field is overwritten, because afterwards
                // the activity no longer refers to it.
                VideoDecoder previous = activity.videoDecoder;
                if (previous != null) {
                    previous.stop();
                }
                VideoDecoder decoder = new VideoDecoder();
                // The new decoder is stored before it is configured, so after a failure the field
                // holds a stopped decoder.
                activity.videoDecoder = decoder;
                String codecName = config.codec;
                int width = config.width;
                int height = config.height;
                SurfaceView surfaceView = activity.surfaceView;
                Surface surface = surfaceView.getHolder().getSurface();
                byte[] sps = config.sps;
                byte[] pps = config.pps;
                byte[] vps = config.vps;
                try {
                    // Locale.ROOT keeps case folding independent of the device locale, so "H264"
                    // becomes "h264" and maps to video/avc; an unknown name leaves mimeType null,
                    // logs, and never sets started.
                    String lowerCase = codecName.toLowerCase(Locale.ROOT);
                    String mimeType;
                    switch (lowerCase) {
                        case "h264":
                            mimeType = "video/avc";
                            break;
                        case "h265":
                            mimeType = "video/hevc";
                            break;
                        case "hevc":
                            mimeType = "video/hevc";
                            break;
                        default:
                            mimeType = null;
                            break;
                    }
                    if (mimeType == null) {
                        Log.e("VideoDecoder", "Unsupported codec: ".concat(codecName));
                    } else {
                        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
                        // Annex-B start code prefixed to each parameter set
                        byte[] startCode = {0, 0, 0, 1};
                        if (mimeType.equals("video/avc")) {
                            if (sps != null) {
                                // Arrays.copyOf pads the start code with zeros up to the full
                                // length, and arraycopy fills the tail; a 10-byte SPS becomes 14
                                // bytes: 0,0,0,1 followed by the SPS.
                                byte[] spsWithStart = Arrays.copyOf(startCode, startCode.length + sps.length);
                                System.arraycopy(sps, 0, spsWithStart, startCode.length, sps.length);
                                // For AVC, SPS goes in csd-0 and PPS in csd-1, and any VPS is
                                // ignored.
                                format.setByteBuffer("csd-0", ByteBuffer.wrap(spsWithStart));
                            }
                            if (pps != null) {
                                byte[] ppsWithStart = Arrays.copyOf(startCode, startCode.length + pps.length);
                                System.arraycopy(pps, 0, ppsWithStart, startCode.length, pps.length);
                                format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsWithStart));
                            }
                        } else {
                            // HEVC puts all parameter sets into one csd-0 buffer; room for three
                            // start codes is reserved even when a set is null, e.g. VPS 20, SPS
                            // 30, no PPS gives 50 + 12 = 62 bytes with only 58 written.
                            int length = (vps != null ? vps.length : 0) + (sps != null ? sps.length : 0) + (pps != null ? pps.length : 0) + (startCode.length * 3);
                            ByteBuffer csdBuffer = ByteBuffer.allocate(length);
                            if (vps != null) {
                                byte[] vpsWithStart = Arrays.copyOf(startCode, startCode.length + vps.length);
                                System.arraycopy(vps, 0, vpsWithStart, startCode.length, vps.length);
                                csdBuffer.put(vpsWithStart);
                            }
                            if (sps != null) {
                                byte[] spsWithStart = Arrays.copyOf(startCode, startCode.length + sps.length);
                                System.arraycopy(sps, 0, spsWithStart, startCode.length, sps.length);
                                csdBuffer.put(spsWithStart);
                            }
                            if (pps != null) {
                                byte[] ppsWithStart = Arrays.copyOf(startCode, startCode.length + pps.length);
                                System.arraycopy(pps, 0, ppsWithStart, startCode.length, pps.length);
                                csdBuffer.put(ppsWithStart);
                            }
                            // flip sets the limit to the bytes actually written (58 in that
                            // example) and the position to 0, so the unused tail is not passed to
                            // the codec.
                            csdBuffer.flip();
                            format.setByteBuffer("csd-0", csdBuffer);
                        }
                        format.setInteger("max-input-size", 524288);
                        // A priority of 0 requests realtime decoding.
                        format.setInteger("priority", 0);
                        // The low-latency key is only set on API 30 and above.
                        if (Build.VERSION.SDK_INT >= 30) {
                            format.setInteger("low-latency", 1);
                        }
                        decoder.codec = MediaCodec.createDecoderByType(mimeType);
                        MediaCodec mediaCodec = decoder.codec;
                        if (mediaCodec != null) {
                            // The surface makes the codec render output directly, with no crypto
                            // and flags 0 for decoding.
                            mediaCodec.configure(format, surface, null, 0);
                        }
                        // started becomes true only when creation and configure finish without
                        // throwing.
                        decoder.started = true;
                    }
                } catch (Exception unused) {
                    // Any failure during setup stops the decoder and skips setting started, which
                    // leads to the toast below.
                    decoder.stop();
                }
                if (!decoder.started) {
                    Toast.makeText(activity, "Failed to configure video decoder", Toast.LENGTH_LONG).show();
                    // On failure no threads start, streaming stays unchanged, and no ping is sent.
                    return;
                }
                // Reads the decoder back from the activity field and registers the activity as its
                // listener.
                VideoDecoder current = activity.videoDecoder;
                if (current != null) {
                    current.listener = activity;
                }
                if (current != null && current.started) {
                    // running is set before the codec and both workers start.
                    current.running.set(true);
                    MediaCodec currentCodec = current.codec;
                    if (currentCodec != null) {
                        currentCodec.start();
                    }
                    // The worker built with argument 0 runs on the input thread and the one with 1
                    // on the output thread, each at maximum priority.
                    Thread inputThread = new Thread(new CodecWorker(current, 0), "VideoDecoder-Input");
                    inputThread.setPriority(Thread.MAX_PRIORITY);
                    inputThread.start();
                    current.inputThread = inputThread;
                    Thread outputThread = new Thread(new CodecWorker(current, 1), "VideoDecoder-Output");
                    outputThread.setPriority(Thread.MAX_PRIORITY);
                    outputThread.start();
                    current.outputThread = outputThread;
                }
                // Streaming is flagged and a ping is sent only after the decoder pipeline has
                // started.
                activity.streaming = true;
                NetworkClient networkClient = activity.networkClient;
                networkClient.sendPing();
                return;
        }
    }
}
