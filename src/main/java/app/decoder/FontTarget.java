/*
 * Callback that receives one Typeface and applies it somewhere.
 */
package app.decoder;

import android.graphics.Typeface;

/**
 * What DecoderStartTask kind 0 applies a typeface to.
 */
public interface FontTarget {
    void applyTypeface(Typeface typeface);
}
