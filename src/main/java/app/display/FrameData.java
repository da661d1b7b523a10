/*
 * Holds one encoded video frame with its presentation timestamp and key-frame flag, in the form
 * the decoder's frame queue carries to the codec input thread.
 */
package app.display;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class FrameData {

    public final byte[] data;
    public final boolean isKeyFrame;
    public final long timestamp;

    public FrameData(byte[] data, long timestamp, boolean isKeyFrame) {
        this.data = data;
        this.timestamp = timestamp;
        this.isKeyFrame = isKeyFrame;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FrameData)) {
            return false;
        }
        FrameData frameData = (FrameData) obj;
        // areEqual compares the data arrays by reference, while hashCode and toString read the
        // array contents.
        if (Intrinsics.areEqual(this.data, frameData.data) && this.timestamp == frameData.timestamp) {
            return this.isKeyFrame == frameData.isKeyFrame;
        }
        return false;
    }

    public final int hashCode() {
        // The hash is ((Arrays.hashCode(data) * 31 + Long.hashCode(timestamp)) * 31 +
        // Boolean.hashCode(isKeyFrame)).
        int hash = Arrays.hashCode(this.data) * 31;
        long j = this.timestamp;
        return Boolean.hashCode(this.isKeyFrame) + ((Long.hashCode(j) + hash) * 31);
    }

    public final String toString() {
        return "FrameData(data=" + Arrays.toString(this.data) + ", timestamp=" + this.timestamp + ", isKeyFrame=" + this.isKeyFrame + ")";
    }
}
