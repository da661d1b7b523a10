package app.display;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import c1.g1_2;

import com.zensabex.caboose.R;

import java.util.ArrayList;
import java.util.List;

public final class ServerListAdapter extends c1.g0 {

    public final List<ServerInfo> servers;

    // Called when user taps a server item.
    public final ServerSelectCallback serverSelectCallback;

    /**
     * The list is kept by reference, not copied, so a() and c() see the caller's later changes.
     */
    public ServerListAdapter(ArrayList servers, ServerSelectCallback serverSelectCallback) {
        u2.g.e(servers, "servers");
        this.servers = servers;
        this.serverSelectCallback = serverSelectCallback;
    }

    @Override
    public final int a() {
        return this.servers.size();
    }

    @Override
    public final void c(g1_2 holder, int i) {
        ServerViewHolder serverViewHolder = (ServerViewHolder) holder;
        ServerInfo serverInfo = (ServerInfo) this.servers.get(i);
        serverViewHolder.serverNameView.setText(serverInfo.name);
        serverViewHolder.serverAddressView.setText(serverInfo.host + ":" + serverInfo.port);
        // The listener is replaced on every bind, so a recycled row reports the server it shows
        // now, not an earlier one.
        serverViewHolder.a.setOnClickListener(new ServerClickListener(this, serverInfo));
    }

    @Override
    public final g1_2 d(ViewGroup viewGroup) {
        // With attachToRoot false, the parent only supplies layout parameters. The returned view
        // is the row itself.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_server, viewGroup, false);
        u2.g.b(inflate);
        return new ServerViewHolder(inflate);
    }
}
