/*
 * Looks up the two text views of a server row once, when the row is created, so binding can set
 * their text without searching the layout again.
 */
package app.display;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensabex.caboose.R;
import kotlin.jvm.internal.Intrinsics;

// Holds the name and address views of one server row.
public final class ServerViewHolder extends RecyclerView.ViewHolder {

    public final TextView serverNameView;
    public final TextView serverAddressView;

    public ServerViewHolder(View itemView) {
        super(itemView);
        View nameView = itemView.findViewById(R.id.serverName);
        // A row layout missing either id fails here with a null-check exception instead of later,
        // during binding.
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.serverNameView = (TextView) nameView;
        View addressView = itemView.findViewById(R.id.serverAddress);
        Intrinsics.checkNotNullExpressionValue(addressView, "findViewById(...)");
        this.serverAddressView = (TextView) addressView;
    }
}
