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
                // Duration 0 is LENGTH_SHORT and 1 is LENGTH_LONG, so errors stay on screen
                // longer.
                Toast.makeText(displayActivity, "Connected to " + str, 0).show();
                break;
            default:
                Toast.makeText(displayActivity, "Error: " + str, 1).show();
                break;
        }
    }
}
