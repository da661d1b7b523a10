package app.display;

import android.view.View;
import android.widget.TextView;

import c1.g1_2;

import com.zensabex.caboose.R;

// Holds the name and address views of one server row.
public final class ServerViewHolder extends g1_2 {

    public final TextView serverNameView;
    public final TextView serverAddressView;

    /**
     * itemView must contain serverName and serverAddress, and both must be TextViews. Otherwise
     * the cast throws ClassCastException.
     */
    public ServerViewHolder(View itemView) {
        super(itemView);
        View nameView = itemView.findViewById(R.id.serverName);
        u2.g.d(nameView, "findViewById(...)");
        this.serverNameView = (TextView) nameView;
        View addressView = itemView.findViewById(R.id.serverAddress);
        u2.g.d(addressView, "findViewById(...)");
        this.serverAddressView = (TextView) addressView;
    }
}
