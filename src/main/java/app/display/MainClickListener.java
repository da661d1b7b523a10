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

    public MainClickListener(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.mode;
        MainActivity mainActivity = this.activity;
        // Mode 0 starts a scan. Any other mode opens the manual connection dialog.
        switch (i) {
            case 0:
                mainActivity.startScan();
                break;
            default:
                // With a null root, the inflated view has no parent, so the dialog can take it as
                // its content.
                View inflate = mainActivity.getLayoutInflater().inflate(R.layout.dialog_manual_connect, null);
                EditText editText = (EditText) inflate.findViewById(R.id.ipInput);
                EditText editText2 = (EditText) inflate.findViewById(R.id.portInput);
                // Pre-fill the default port.
                editText2.setText("5050");
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                dialogBuilder.setTitle(R.string.manual_connection);
                dialogBuilder.setView(inflate);
                // The Connect button gets a listener holding both input fields and the activity.
                // Cancel gets only its label.
                ManualServerListener manualServerListener = new ManualServerListener(editText, editText2, mainActivity);
                Context context = dialogBuilder.getContext();
                dialogBuilder.setPositiveButton(context.getText(R.string.connect), manualServerListener);
                dialogBuilder.setNegativeButton(context.getText(R.string.cancel), null);
                dialogBuilder.create().show();
                break;
        }
    }
}
