/*
 * Shows a toast on the given activity, chosen by mode: 0 reports a connection to the host named in
 * message, and any other value shows message as an error.
 */
package app.display;

import android.widget.Toast;

import com.zensabex.caboose.DisplayActivity;

public final class ConnectionToast implements Runnable {

    public final String message;
    public final DisplayActivity activity;
    public final int mode;

    public ConnectionToast(DisplayActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // Toast.makeText needs a thread with a Looper, so run is meant to execute on the UI
        // thread.
        switch (mode) {
            case 0:
                // A short toast; errors below stay on screen longer.
                Toast.makeText(activity, "Connected to " + message, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(activity, "Error: " + message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
