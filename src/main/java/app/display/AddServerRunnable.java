package app.display;

import android.widget.TextView;

import com.zensabex.caboose.MainActivity;
import com.zensabex.caboose.R;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class AddServerRunnable implements Runnable {
    public final MainActivity activity;
    public final String name;
    public final String host;
    public final int port;

    public AddServerRunnable(MainActivity activity, String name, String host, int port) {
        this.activity = activity;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void run() {
        MainActivity owner = this.activity;
        ArrayList<ServerInfo> servers = owner.servers;
        String host = this.host;
        int port = this.port;
        boolean exists = false;
        if (servers == null || !servers.isEmpty()) {
            int size = servers.size();
            for (int i = 0; i < size; i++) {
                ServerInfo server = servers.get(i);
                // A match needs both the host text and the port to be equal, and the first match
                // ends the scan.
                if (Intrinsics.areEqual(server.host, host) && server.port == port) {
                    exists = true;
                    break;
                }
            }
        }
        if (exists) {
            return;
        }
        // The entry is appended before the adapter is notified, so size - 1 is the index of the
        // new row.
        servers.add(new ServerInfo(name, host, port));
        ServerListAdapter adapter = owner.serverAdapter;
        if (adapter == null) {
            // throwUninitializedPropertyAccessException always throws, so the throw null after it
            // is never reached; each view read in these runnables is guarded this way.
            Intrinsics.throwUninitializedPropertyAccessException("serverAdapter");
            throw null;
        }

        adapter.notifyItemInserted(servers.size() - 1);
        // The status text changes only when the list goes from empty to one entry; later additions
        // leave it alone.
        if (servers.size() == 1) {
            TextView status = owner.statusText;
            if (status == null) {
                Intrinsics.throwUninitializedPropertyAccessException("statusText");
                throw null;
            }

            status.setText(owner.getString(R.string.found_servers));
        }
    }
}
