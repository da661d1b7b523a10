/*
 * Reacts to network service discovery events for a NetworkClient. Each service found is handed to
 * the client's NsdManager to be resolved, with its own ServiceResolveListener. A failed start is
 * logged and reported to the client's listener as an error; the other events are only null-checked
 * or logged.
 */
package app.display;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final NetworkClient owner;

    public ServiceDiscoveryListener(NetworkClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
        // Apart from the null check, which throws when serviceType is null, nothing happens on
        // start.
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
    }

    @Override
    public final void onServiceFound(NsdServiceInfo serviceInfo) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
        // Each found service gets a new resolve listener, so separate resolutions never share one
        // listener object.
        NsdManager.ResolveListener resolveListener = new ServiceResolveListener(owner);
        NsdManager manager = owner.nsdManager;
        // If no NsdManager is set, the found service is dropped without being resolved.
        if (manager != null) {
            manager.resolveService(serviceInfo, resolveListener);
        }
    }

    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) {
        // Lost services are not removed from any list here.
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
        String logMessage = "NSD discovery start failed: "
                + errorCode;
        Log.e("NetworkClient", logMessage);
        ClientCallbacks listener = owner.listener;
        // The error text shown to the user is fixed; the error code appears only in the log.
        if (listener != null) {
            listener.onError("Service discovery failed");
        }
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceType, "serviceType");
        String logMessage = "NSD discovery stop failed: "
                + errorCode;
        // A failure to stop is only logged, and the listener is not told.
        Log.e("NetworkClient", logMessage);
    }
}
