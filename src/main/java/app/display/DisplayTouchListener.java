/*
 * Turns raw touches on the display surface into touch packets for the network client. Every event
 * goes to the gesture detector first, which may send its own scroll packets. Then the pointer that
 * caused the event is reported as a JSON object with an action code, pointer id, coordinates
 * scaled by the surface size, pressure and a timestamp.
 */
package app.display;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zensabex.caboose.DisplayActivity;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class DisplayTouchListener implements android.view.View.OnTouchListener {

    public final GestureDetector gestureDetector;
    public final DisplayActivity activity;

    public DisplayTouchListener(GestureDetector gestureDetector, DisplayActivity activity) {
        this.gestureDetector = gestureDetector;
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            // Let GestureDetector process first (for scroll/tap).
            this.gestureDetector.onTouchEvent(motionEvent);
            // For ACTION_MOVE the action index is 0, so moves carry only the first pointer's
            // position and id.
            int actionIndex = motionEvent.getActionIndex();
            int pointerId = motionEvent.getPointerId(actionIndex);
            // Normalize coordinates to the surface size.
            float x = motionEvent.getX(actionIndex) / this.activity.surfaceWidth;
            float y = motionEvent.getY(actionIndex) / this.activity.surfaceHeight;
            float pressure = motionEvent.getPressure(actionIndex);
            int action;
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // Action codes sent: 0 down, 1 up, 2 move, 3 cancel. Primary and secondary
                    // pointers share a code and differ only in pointerId.
                    action = 0;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    action = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    action = 2;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    action = 3;
                    break;
                default:
                    return false; // Unknown event type, don't consume.
            }
            // Wall-clock time in microseconds.
            long timestamp = System.currentTimeMillis() * 1000;
            // Touch event packet (type 0x40) to the Mac.
            NetworkClient networkClient = this.activity.networkClient;
            if (networkClient == null) {
                Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                throw null;
            }
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("pointerId", pointerId);
            json.put("x", x);
            json.put("y", y);
            json.put("pressure", pressure);
            json.put("timestamp", timestamp);
            String jsonText = json.toString();
            Intrinsics.checkNotNullExpressionValue(jsonText, "toString(...)");
            byte[] bytes = jsonText.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            networkClient.sendPacket((byte) 64, bytes);
            // Returning true consumes the event, so later events of the same gesture keep arriving
            // here.
            return true;
        } catch (JSONException e) {
            // JSONObject.put throws JSONException for a non-finite number, as when a surface
            // dimension is zero. Here it is rethrown unchecked instead of being swallowed.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
