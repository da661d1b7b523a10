/*
 * Updates MainActivity's progress bar, scan button and status text for one of two events, chosen
 * by mode. Mode 0 marks the connection as ended. Any other value marks a finished scan and picks
 * the status text by whether any servers were collected.
 */
package app.display;

import android.view.View;
import android.widget.TextView;

import com.zensabex.caboose.MainActivity;
import com.zensabex.caboose.R;

import kotlin.jvm.internal.Intrinsics;

public final class StatusUpdater implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public StatusUpdater(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only 0 selects the disconnected branch; every other int, not only 1, is treated as the
        // end of a scan.
        switch (mode) {
            case 0:
                MainActivity owner = this.activity;
                View progress = owner.progressBar;
                if (progress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    // The uninitialized-property call always throws, so the throw null after it is
                    // never reached; every view is checked this way before use.
                    throw null;
                }

                // GONE hides the spinner and frees its space.
                progress.setVisibility(View.GONE);
                TextView status = owner.statusText;
                if (status == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }

                // This branch leaves the scan button unchanged, unlike the scan branch.
                status.setText(owner.getString(R.string.disconnected));
                break;
            default:
                MainActivity scanOwner = this.activity;
                View scanProgress = scanOwner.progressBar;
                if (scanProgress == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                    throw null;
                }

                scanProgress.setVisibility(View.GONE);
                View scanButton = scanOwner.scanButton;
                if (scanButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("scanButton");
                    throw null;
                }

                scanButton.setEnabled(true);
                // servers is read here with no null guard, so it must be set before this runs.
                if (scanOwner.servers.isEmpty()) {
                    TextView emptyStatus = scanOwner.statusText;
                    if (emptyStatus == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }

                    // An empty list tells the user nothing was found, and a non-empty one asks
                    // them to choose a server, replacing any status text set earlier.
                    emptyStatus.setText(scanOwner.getString(R.string.no_servers_found));
                } else {
                    TextView selectStatus = scanOwner.statusText;
                    if (selectStatus == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }

                    selectStatus.setText(scanOwner.getString(R.string.select_server));
                }
                break;
        }
    }
}
