/*
 * Runs one of two connection actions on the display activity, chosen by mode. Modes 0 and 1 both
 * send a ping through the network client, but only while isNetworkReady() holds. Any other mode
 * announces the disconnect with a toast and closes the activity unless it is paused.
 */
package app.display;

import android.widget.Toast;

import com.zensabex.caboose.DisplayActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ReconnectTask implements Runnable {

    public final int mode;

    public final DisplayActivity activity;

    public ReconnectTask(DisplayActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // When the network is not ready the task does nothing. A client that was never
                // assigned throws instead of being skipped.
                if (activity.isNetworkReady()) {
                    NetworkClient networkClient = activity.networkClient;
                    if (networkClient != null) {
                        networkClient.sendPing();
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                        throw null;
                    }
                }
                break;
            case 1:
                if (activity.isNetworkReady()) {
                    NetworkClient networkClient2 = activity.networkClient;
                    if (networkClient2 != null) {
                        networkClient2.sendPing();
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                        throw null;
                    }
                }
                break;
            default:
                Toast.makeText(activity, "Disconnected from Mac", Toast.LENGTH_SHORT).show();
                // A paused activity is left open, so the toast is the only effect then.
                if (!activity.paused) {
                    activity.finish();
                    break;
                }
                break;
        }
    }
}
