package app.display;

import android.widget.Toast;

import com.zensabex.caboose.DisplayActivity;

/**
 * Mode 0 shows a short "Connected to" toast. Every other mode shows a long error toast built from
 * the same message.
 */
public final class ConnectionToast implements Runnable {

    public final String message;
    public final DisplayActivity activity;
    public final int mode;

    public ConnectionToast(DisplayActivity displayActivity, String str, int i) {
        this.mode = i;
        this.activity = displayActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        int i = this.mode;
        String str = this.message;
        DisplayActivity displayActivity = this.activity;
        switch (i) {
            case 0:
                // A short toast; errors below stay on screen longer.
                Toast.makeText(displayActivity, "Connected to " + str, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(displayActivity, "Error: " + str, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
