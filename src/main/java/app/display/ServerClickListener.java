/*
 * Click handler for one row of the server list; it passes the row's ServerInfo to the adapter's
 * serverSelectCallback.
 */
package app.display;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class ServerClickListener implements View.OnClickListener {
    public final ServerListAdapter owner;
    public final ServerInfo server;

    public ServerClickListener(ServerListAdapter owner, ServerInfo server) {
        this.owner = owner;
        this.server = server;
    }

    @Override
    public final void onClick(View view) {
        ServerListAdapter adapter = this.owner;
        // The callback is read from the adapter on each click rather than kept here, so replacing
        // it affects rows that already exist.
        Function1 callback = adapter.serverSelectCallback;
        ServerInfo selected = this.server;
        callback.invoke(selected);
    }
}
