/*
 * Bundles a text paint, direction heuristic, line-break strategy and hyphenation frequency into
 * one value, built either from these parts or from an existing PrecomputedText.Params. Two
 * settings are equal when the integer settings match, when the paints agree on size, scale, skew,
 * letter spacing, font features, flags, locales and typeface, and when the direction is the same
 * instance. hashCode and toString are also built from the paint's attributes, not from the paint
 * reference.
 */
package text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

public final class TextLayoutSettings {
    public final int breakStrategy;
    public final TextDirectionHeuristic direction;
    public final int hyphenationFrequency;
    public final TextPaint paint;

    public TextLayoutSettings(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
        int sdkInt = Build.VERSION.SDK_INT;
        // The paint and settings go through PrecomputedText.Params.Builder only on API level 29 and above. On older levels
        // the constructor only stores the four fields.
        if (sdkInt >= 29) {
            new PrecomputedText.Params.Builder(paint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(direction).build();
        }
        this.paint = paint;
        this.direction = direction;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextLayoutSettings)) {
            return false;
        }
        TextLayoutSettings textLayoutSettings = (TextLayoutSettings) obj;
        // The integer settings are checked first, and a mismatch returns before any paint getter
        // is called.
        if (this.breakStrategy != textLayoutSettings.breakStrategy || this.hyphenationFrequency != textLayoutSettings.hyphenationFrequency) {
            return false;
        }
        TextPaint textPaint = this.paint;
        // Typeface may be null on either side and is compared null-safely. The paints are never
        // compared by reference, so two distinct paints with the same attributes count as equal.
        if (textPaint.getTextSize() == textLayoutSettings.paint.getTextSize() && textPaint.getTextScaleX() == textLayoutSettings.paint.getTextScaleX() && textPaint.getTextSkewX() == textLayoutSettings.paint.getTextSkewX() && textPaint.getLetterSpacing() == textLayoutSettings.paint.getLetterSpacing() && TextUtils.equals(textPaint.getFontFeatureSettings(), textLayoutSettings.paint.getFontFeatureSettings()) && textPaint.getFlags() == textLayoutSettings.paint.getFlags() && textPaint.getTextLocales().equals(textLayoutSettings.paint.getTextLocales()) && (textPaint.getTypeface() == null ? textLayoutSettings.paint.getTypeface() == null : textPaint.getTypeface().equals(textLayoutSettings.paint.getTypeface()))) {
            // Direction heuristics are compared by identity, which matches the shared singleton
            // instances that TextDirectionHeuristics provides.
            return this.direction == textLayoutSettings.direction;
        }
        return false;
    }

    public final int hashCode() {
        TextPaint textPaint = this.paint;
        // ObjectsCompat.hash combines these eleven values, in this order, into one array-based
        // hash; a null typeface is allowed.
        return ObjectsCompat.hash(new Object[]{Float.valueOf(textPaint.getTextSize()), Float.valueOf(textPaint.getTextScaleX()), Float.valueOf(textPaint.getTextSkewX()), Float.valueOf(textPaint.getLetterSpacing()), Integer.valueOf(textPaint.getFlags()), textPaint.getTextLocales(), textPaint.getTypeface(), Boolean.valueOf(textPaint.isElegantTextHeight()), this.direction, Integer.valueOf(this.breakStrategy), Integer.valueOf(this.hyphenationFrequency)});
    }

    public final String toString() {
        TextPaint textPaint = this.paint;
        // The string lists the paint attributes and the three layout settings in braces, for
        // example {textSize=42.0, ..., breakStrategy=1, hyphenationFrequency=0}.
        StringBuilder sb = new StringBuilder("{");
        sb.append("textSize=" + textPaint.getTextSize());
        sb.append(", textScaleX=" + textPaint.getTextScaleX());
        sb.append(", textSkewX=" + textPaint.getTextSkewX());
        sb.append(", letterSpacing=" + textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=" + textPaint.isElegantTextHeight());
        sb.append(", textLocale=" + textPaint.getTextLocales());
        sb.append(", typeface=" + textPaint.getTypeface());
        sb.append(", variationSettings=" + textPaint.getFontVariationSettings());
        sb.append(", textDir=" + this.direction);
        sb.append(", breakStrategy=" + this.breakStrategy);
        sb.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Copies the four parts from an existing Params, so settings taken from precomputed text
     * compare equal to ones built from the same paint attributes and settings.
     */
    public TextLayoutSettings(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.direction = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
