/*
 * Turns a resolved network service into a server report: it reads the service's address, port and
 * name and passes them to the NetworkClient's listener through onServerFound. A failed resolution
 * is only logged.
 */
package app.display;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceResolveListener implements NsdManager.ResolveListener {
    public final NetworkClient owner;

    public ServiceResolveListener(NetworkClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        Log.e("NetworkClient", "Resolve failed: " + errorCode);
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo serviceInfo) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        // getHostAddress gives the textual IP address; when it is null, the service is skipped
        // with no log and no callback.
        String hostAddress = serviceInfo.getHost().getHostAddress();
        if (hostAddress != null) {
            int port = serviceInfo.getPort();
            ClientCallbacks listener = owner.listener;
            // If no listener is attached, the resolved service is dropped.
            if (listener != null) {
                String serviceName = serviceInfo.getServiceName();
                Intrinsics.checkNotNullExpressionValue(serviceName, "getServiceName(...)");
                listener.onServerFound(serviceName, hostAddress, port);
            }
        }
    }
}
