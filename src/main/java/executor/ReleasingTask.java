/*
 * Callback with no arguments or result, called to let something go.
 */
package executor;

/**
 * What DecoderStartTask kind 1 releases once its runnable has run.
 */
public interface ReleasingTask {
    void release();
}
