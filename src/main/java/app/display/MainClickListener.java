/*
 * Handles the two buttons of the main screen by mode. 0 starts a server scan. Any other value
 * opens a dialog where the user types a host and port, which ManualServerListener receives when
 * the connect button is pressed.
 */
package app.display;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zensabex.caboose.MainActivity;
import com.zensabex.caboose.R;

public final class MainClickListener implements android.view.View.OnClickListener {

    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.startScan();
                break;
            default:
                // A null parent is passed because the dialog supplies the container once setView
                // attaches the layout.
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_manual_connect, null);
                EditText hostInput = dialogView.findViewById(R.id.ipInput);
                EditText portInput = dialogView.findViewById(R.id.portInput);
                // Pre-fill the default port.
                portInput.setText("5050");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setTitle(R.string.manual_connection);
                dialogBuilder.setView(dialogView);
                // The listener gets the input fields themselves, not their text, since the text is
                // only final when the dialog is confirmed.
                ManualServerListener manualServerListener = new ManualServerListener(hostInput, portInput, activity);
                Context context = dialogBuilder.getContext();
                dialogBuilder.setPositiveButton(context.getText(R.string.connect), manualServerListener);
                // A null listener on the negative button only dismisses the dialog.
                dialogBuilder.setNegativeButton(context.getText(R.string.cancel), null);
                dialogBuilder.create().show();
                break;
        }
    }
}
