package app.display;

import com.zensabex.caboose.MainActivity;

public final class ServerSelectCallback implements t2.l_2 {

    public final MainActivity activity;

    public ServerSelectCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object h(Object obj) {
        ServerInfo serverInfo = (ServerInfo) obj;
        int i = MainActivity.initialIndex;
        u2.g.e(serverInfo, "server");
        // Connects to the server handed in. An argument that is not a ServerInfo fails the cast.
        this.activity.connectTo(serverInfo);
        return k2.g.a;
    }
}
