package app.display;

import android.media.MediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Mode 0 feeds queued frames into the codec's input. Any other mode drains decoded output. Both
 * loop until owner.running is false (the output side also until the codec throws), and return at
 * once if the codec is null.
 */
public final class CodecWorker implements Runnable {

    public final int mode;
    public final VideoDecoder owner;

    public CodecWorker(VideoDecoder owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VideoDecoder videoDecoder = this.owner;
                MediaCodec mediaCodec = videoDecoder.codec;
                if (mediaCodec != null) {
                    while (videoDecoder.running.get()) {
                        try {
                            // The 50 ms poll means a cleared running flag is noticed within that
                            // time even when no frames arrive.
                            FrameData frameData = videoDecoder.frameQueue.poll(50L, TimeUnit.MILLISECONDS);
                            if (frameData != null) {
                                // While skipping, every non-key frame counts as dropped. The first
                                // key frame clears the flag, since later frames depend on it.
                                if (videoDecoder.skipUntilKeyFrame && !frameData.isKeyFrame) {
                                    videoDecoder.framesDropped.incrementAndGet();
                                } else {
                                    if (frameData.isKeyFrame) {
                                        videoDecoder.skipUntilKeyFrame = false;
                                    }
                                    // Waits up to 10000 µs (10 ms) for an input slot. If none is
                                    // free, the frame is dropped, not retried.
                                    int dequeueInputBuffer = mediaCodec.dequeueInputBuffer(10000L);
                                    if (dequeueInputBuffer < 0) {
                                        videoDecoder.framesDropped.incrementAndGet();
                                    } else {
                                        ByteBuffer inputBuffer = mediaCodec.getInputBuffer(dequeueInputBuffer);
                                        if (inputBuffer == null) {
                                            // The slot is queued back empty so the codec does not
                                            // lose it.
                                            mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, 0, frameData.timestamp, 0);
                                        } else {
                                            inputBuffer.clear();
                                            // A frame larger than the slot is not split. An empty
                                            // buffer is queued instead, and the frame is counted
                                            // neither as queued nor as dropped.
                                            if (frameData.data.length <= inputBuffer.capacity()) {
                                                inputBuffer.put(frameData.data);
                                                mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, frameData.data.length, frameData.timestamp, frameData.isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                                                videoDecoder.framesQueued.incrementAndGet();
                                            } else {
                                                mediaCodec.queueInputBuffer(dequeueInputBuffer, 0, 0, frameData.timestamp, 0);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt from stop() ends the input thread at once.
                            return;
                        } catch (Exception e) {
                            // The codec failed, so the frame it held is lost.
                            videoDecoder.framesDropped.incrementAndGet();
                        }
                    }
                    break;
                }
                break;
            default:
                VideoDecoder videoDecoder2 = this.owner;
                MediaCodec mediaCodec2 = videoDecoder2.codec;
                if (mediaCodec2 != null) {
                    android.media.MediaCodec.BufferInfo bufferInfo = new android.media.MediaCodec.BufferInfo();
                    while (videoDecoder2.running.get()) {
                        try {
                            // Negative results, such as try-again or format changes, are ignored.
                            // The loop exits through the running flag, checked at least every
                            // 10 ms, or when the codec throws.
                            int dequeueOutputBuffer = mediaCodec2.dequeueOutputBuffer(bufferInfo, 10000L);
                            if (dequeueOutputBuffer >= 0) {
                                // Passing true renders the buffer to the codec's output surface
                                // and returns it to the codec.
                                mediaCodec2.releaseOutputBuffer(dequeueOutputBuffer, true);
                                videoDecoder2.framesDecoded.incrementAndGet();
                            }
                        } catch (Exception e2) {
                            // A codec in an error state throws on every call, so the output thread
                            // ends rather than spin.
                            return;
                        }
                    }
                    break;
                }
                break;
        }
    }
}
