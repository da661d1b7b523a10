/*
 * Holds the stream settings parsed from a video config message; equality looks only at codec,
 * width and height, so configs differing in frame rate, bitrate or parameter sets compare equal.
 */
package app.display

/**
 * Video configuration.
 */
data class VideoConfig(
    @JvmField val codec: String,
    @JvmField val width: Int,
    @JvmField val height: Int,
    val frameRate: Int,
    val bitrate: Int,
    val keyFrameInterval: Int,
    @JvmField val sps: ByteArray?,
    @JvmField val pps: ByteArray?,
    @JvmField val vps: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VideoConfig) return false
        return  codec == other.codec &&
                width == other.width &&
                height == other.height
    }

    /**
     * Hashes the same three fields equals compares, so equal configs hash alike.
     */
    override fun hashCode(): Int{
        var result = codec.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
