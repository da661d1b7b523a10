/*
 * One click listener serves four controls of the display activity, selected by action: 0 expands
 * the control panel, 1 collapses it, 2 sends the task to the background, and any other value
 * disconnects and closes the activity. The two panel cases keep activity.panelExpanded in step
 * with which of the expand button and the panel is visible.
 */
package app.display;

import android.view.View;

import com.zensabex.caboose.DisplayActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ControlClickListener implements android.view.View.OnClickListener {

    public final int action;
    public final DisplayActivity activity;

    public ControlClickListener(DisplayActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each view field is read before use; if it was never assigned,
        // throwUninitializedPropertyAccessException throws, so the throw null lines never run.
        switch (action) {
            case 0:
                View buttonToHide = activity.expandButton;
                if (buttonToHide != null) {
                    // The button and panel swap places in the layout.
                    buttonToHide.setVisibility(View.GONE);
                    View panelToShow = activity.controlPanel;
                    if (panelToShow != null) {
                        panelToShow.setVisibility(View.VISIBLE);
                        activity.panelExpanded = true;
                        break;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("controlPanel");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("expandButton");
                    throw null;
                }
            // Mirror of case 0: the panel is hidden before the button is shown, and panelExpanded
            // is cleared only after both views were found.
            case 1:
                View panelToHide = activity.controlPanel;
                if (panelToHide != null) {
                    panelToHide.setVisibility(View.GONE);
                    View buttonToShow = activity.expandButton;
                    if (buttonToShow != null) {
                        buttonToShow.setVisibility(View.VISIBLE);
                        activity.panelExpanded = false;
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
                // Passing true moves the task back even when this activity is not its root,
                // leaving it running instead of finishing it.
                activity.moveTaskToBack(true);
                break;
            default:
                // Disconnect and finish.
                NetworkClient networkClient = activity.networkClient;
                if (networkClient != null) {
                    // The client is disconnected before finish, so the connection is closed while
                    // the activity still exists.
                    networkClient.disconnect();
                    activity.finish();
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("networkClient");
                    throw null;
                }
        }
    }
}
