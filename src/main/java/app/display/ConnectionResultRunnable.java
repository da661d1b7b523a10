/*
 * Applies the outcome of a connection attempt to MainActivity; mode picks the branch, and message
 * carries either an error text or a server name. Mode 0 shows the failure and lets the user scan
 * again, while any other mode reports success and opens DisplayActivity.
 */
package app.display;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zensabex.caboose.DisplayActivity;
import com.zensabex.caboose.MainActivity;
import com.zensabex.caboose.R;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectionResultRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String message;

    public ConnectionResultRunnable(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // Only 0 selects the failure path; 1, 2 or any other int takes the success path.
        switch (mode) {
            case 0:
                MainActivity owner = this.activity;
                final String error = this.message;
                View progress = owner.progressBar;
                if (progress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }

                progress.setVisibility(View.GONE);
                View scanButton = owner.scanButton;
                if (scanButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scanButton");
                    throw null;
                }

                // Re-enabling the scan button lets the user retry after a failure; the success
                // branch leaves the button as it is.
                scanButton.setEnabled(true);
                Toast errorToast = Toast.makeText(owner, error, Toast.LENGTH_LONG);
                errorToast.show();
                TextView status = owner.statusText;
                if (status == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }

                // error_prefix is a format string that takes the error text as its argument, so
                // the status line shows the prefix followed by that message.
                status.setText(owner.getString(R.string.error_prefix,
                        new Object[]{error}));
                break;
            default:
                MainActivity innerActivity = this.activity;
                String name = this.message;
                View innerProgress = innerActivity.progressBar;
                if (innerProgress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }

                innerProgress.setVisibility(View.GONE);
                // On this path message is the server name, and it is inserted into the
                // connected_to format.
                String host = innerActivity.getString(R.string.connected_to, name);
                Toast connectedToast = Toast.makeText(innerActivity, host, Toast.LENGTH_SHORT);
                connectedToast.show();
                // DisplayActivity is started from this activity, and MainActivity is not finished
                // here.
                Intent intent = new Intent(innerActivity,
                        DisplayActivity.class);
                innerActivity.startActivity(intent);
                break;
        }
    }
}
