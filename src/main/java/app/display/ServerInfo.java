/*
 * Immutable value that describes a server by display name, host and port, with field-wise
 * equality, hashing and a text form. The host must not be null, but the name may be.
 */
package app.display;

import kotlin.jvm.internal.Intrinsics;

public final class ServerInfo {
    public final String name;
    public final String host;
    public final int port;

    public ServerInfo(String name, String host, int port) {
        // checkNotNullParameter throws when host is null; name has no such check, so equals and
        // hashCode both allow a null name.
        Intrinsics.checkNotNullParameter(host, "host");
        this.name = name;
        this.host = host;
        this.port = port;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerInfo)) {
            return false;
        }

        ServerInfo that = (ServerInfo) other;
        // areEqual treats two nulls as equal, so two unnamed entries with the same host and port
        // are equal.
        if (!Intrinsics.areEqual(this.name, that.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.host, that.host)) {
            return false;
        }

        return this.port == that.port;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as (name * 31 + host) * 31 + port, a missing name counting as 0.
        // These are the same fields equals compares, so equal entries hash alike.
        return Integer.hashCode(this.port) + (this.host.hashCode()
                + (this.name == null ? 0 : this.name.hashCode())
                * 31) * 31;
    }

    @Override
    public final String toString() {
        return "ServerInfo(name=" + this.name
                + ", host="
                + this.host
                + ", port="
                + this.port
                + ')';
    }
}
