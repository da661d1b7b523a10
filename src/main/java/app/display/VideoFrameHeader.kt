/*
 * Holds the 16-byte prefix parsed from each video data payload; equality and hashing use
 * timestamp, frame number and flags and ignore the reserved bytes.
 */
package app.display

/**
 * Header for video frames.
 */
data class VideoFrameHeader(
    val timestamp: Long,
    val frameNumber: Int,
    val flags: Byte,
    val reserved: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoFrameHeader) return false
        return timestamp == other.timestamp &&
               frameNumber == other.frameNumber &&
               flags == other.flags
    }
    
    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        result = 31 * result + frameNumber
        result = 31 * result + flags
        return result
    }
}
