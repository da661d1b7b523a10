package app.display;

/**
 * Receiver of a VideoDecoder's frames; the screen that shows them.
 */
public interface FrameListener {
}
