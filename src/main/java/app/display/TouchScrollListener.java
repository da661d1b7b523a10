/*
 * Reports two-finger scroll gestures from the display surface as scroll packets. Each onScroll
 * call sends the first pointer's position and the scroll step, both as fractions of the surface
 * size, with a microsecond wall-clock timestamp.
 */
package app.display;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zensabex.caboose.DisplayActivity;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class TouchScrollListener extends GestureDetector.SimpleOnGestureListener {

    public final DisplayActivity activity;

    public TouchScrollListener(DisplayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        try {
            Intrinsics.checkNotNullParameter(e2, "e2");
            // Single-finger drags and gestures with three or more pointers return false here. The
            // touch listener still reports them as plain touches.
            if (e2.getPointerCount() != 2) {
                return false;
            }
            // getX() and getY() read pointer index 0, not the focus point between the two fingers.
            float x = e2.getX() / this.activity.surfaceWidth;
            float y = e2.getY() / this.activity.surfaceHeight;
            // The distances are how far the gesture moved since the previous onScroll, positive
            // when moving left or up. 108 pixels on a 1080-pixel-wide surface gives deltaX 0.1.
            float deltaX = distanceX / this.activity.surfaceWidth;
            float deltaY = distanceY / this.activity.surfaceHeight;
            long timestamp = System.currentTimeMillis() * 1000;
            NetworkClient networkClient = this.activity.networkClient;
            if (networkClient == null) {
                Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                throw null;
            }
            JSONObject json = new JSONObject();
            json.put("deltaX", deltaX);
            json.put("deltaY", deltaY);
            json.put("x", x);
            json.put("y", y);
            json.put("timestamp", timestamp);
            String jsonText = json.toString();
            Intrinsics.checkNotNullExpressionValue(jsonText, "toString(...)");
            byte[] bytes = jsonText.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            // 0x42 = two-finger scroll event.
            networkClient.sendPacket((byte) 66, bytes);
            return true;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
