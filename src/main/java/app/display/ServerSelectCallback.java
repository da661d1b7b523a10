/*
 * Adapts the main activity to a Kotlin one-argument function: each call connects to the given
 * server.
 */
package app.display;

import com.zensabex.caboose.MainActivity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class ServerSelectCallback implements Function1 {

    public final MainActivity activity;

    public ServerSelectCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null ServerInfo; otherwise the cast or the null check throws.
        ServerInfo serverInfo = (ServerInfo) obj;
        Intrinsics.checkNotNullParameter(serverInfo, "server");
        this.activity.connectTo(serverInfo);
        return Unit.INSTANCE;
    }
}
