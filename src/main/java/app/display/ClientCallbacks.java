package app.display;

/**
 * Events a NetworkClient reports; discovered servers arrive through onServerFound.
 */
public interface ClientCallbacks {
    void onServerFound(String name, String address, int port);

    void onInfo(String message);

    void onError(String error);

    void onMessage(VideoConfig config);

    void onData(VideoFrameHeader header, byte[] data);

    void onDisconnected();
}
