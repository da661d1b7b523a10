package app.display;

import android.view.View;

import com.zensabex.caboose.DisplayActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * Action 0 expands the control panel, 1 collapses it, 2 moves the task to the back, and any other
 * value disconnects and finishes.
 */
public final class ControlClickListener implements android.view.View.OnClickListener {

    public final int action;
    public final DisplayActivity activity;

    public ControlClickListener(DisplayActivity displayActivity, int i) {
        this.action = i;
        this.activity = displayActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        DisplayActivity displayActivity = this.activity;
        switch (i) {
            case 0:
                View view2 = displayActivity.expandButton;
                if (view2 != null) {
                    // The button and panel swap places in the layout.
                    view2.setVisibility(View.GONE);
                    View view3 = displayActivity.controlPanel;
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                        displayActivity.panelExpanded = true;
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("controlPanel");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                    throw null;
                }
            case 1:
                View view4 = displayActivity.controlPanel;
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                    View view5 = displayActivity.expandButton;
                    if (view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                        displayActivity.panelExpanded = false;
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("controlPanel");
                    throw null;
                }
            case 2:
                // Passing true allows this from any activity in the task. The connection is not
                // closed.
                displayActivity.moveTaskToBack(true);
                break;
            default:
                // Disconnect and finish.
                NetworkClient networkClient = displayActivity.networkClient;
                if (networkClient != null) {
                    // Disconnects before finishing, so the connection is closed even though the
                    // activity is going away.
                    networkClient.disconnect();
                    displayActivity.finish();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                    throw null;
                }
        }
    }
}
