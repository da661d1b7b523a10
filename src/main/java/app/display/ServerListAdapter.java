/*
 * Shows the discovered servers in a RecyclerView, one row per entry in the shared list, each with
 * its name and host:port. Tapping a row hands that server to the select callback through a
 * ServerClickListener.
 */
package app.display;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zensabex.caboose.R;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class ServerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final List<ServerInfo> servers;

    // Called when user taps a server item.
    public final ServerSelectCallback serverSelectCallback;

    /**
     * The list is kept by reference, not copied, so getItemCount() and onBindViewHolder() see the caller's later changes.
     */
    public ServerListAdapter(ArrayList<ServerInfo> servers, ServerSelectCallback serverSelectCallback) {
        Intrinsics.checkNotNullParameter(servers, "servers");
        this.servers = servers;
        this.serverSelectCallback = serverSelectCallback;
    }

    @Override
    public final int getItemCount() {
        return this.servers.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ServerViewHolder rows.
        ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
        ServerInfo serverInfo = this.servers.get(position);
        serverViewHolder.serverNameView.setText(serverInfo.name);
        serverViewHolder.serverAddressView.setText(serverInfo.host + ":" + serverInfo.port);
        // A new listener is set on every bind, so a recycled row reports the server it currently
        // shows.
        serverViewHolder.itemView.setOnClickListener(new ServerClickListener(this, serverInfo));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout parameters are resolved against it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
        Intrinsics.checkNotNull(itemView);
        return new ServerViewHolder(itemView);
    }
}
