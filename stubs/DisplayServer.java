/*
 * Stand-in for the desktop display server that the app connects to. The real one captures and
 * encodes the desktop's screen; this one speaks the same protocol on the loopback address and
 * sends frames whose bytes are not real video. It prints one line for each packet it receives.
 *
 *   java stubs/DisplayServer.java [port] [--refuse REASON] [--frames N] [--codec NAME]
 *
 * Port 5050 by default. --refuse answers every handshake with a refusal; --frames ends each session
 * with DISCONNECT after N frames; --codec names the stream's codec (h264 by default, or hevc).
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayServer {
    static final int MAGIC = 1128350287;
    static final int HANDSHAKE = 1, HANDSHAKE_ACK = 2, DISCONNECT = 3;
    static final int VIDEO_CONFIG = 32, VIDEO_DATA = 33, PING = 34, TOUCH = 0x40, SCROLL = 0x42;
    static final int FRAME_RATE = 30, KEY_FRAME_INTERVAL = 60;

    private final ServerSocket server;
    private final String refusal;
    private final int frameLimit;
    /** The codec the video config names; hevc adds a VPS to the parameter sets. */
    public String codec = "h264";
    /** Every line printed for a received packet, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public DisplayServer(int port, String refusal, int frameLimit) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.refusal = refusal;
        this.frameLimit = frameLimit;
    }

    public static void main(String[] args) throws IOException {
        int port = 5050;
        String refusal = null;
        int frameLimit = -1;
        String codec = "h264";
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--refuse")) {
                refusal = args[++i];
            } else if (args[i].equals("--frames")) {
                frameLimit = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--codec")) {
                codec = args[++i];
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        DisplayServer displayServer = new DisplayServer(port, refusal, frameLimit);
        displayServer.codec = codec;
        System.out.println("listening on 127.0.0.1:" + displayServer.port());
        displayServer.serve();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Serves in a daemon thread, for a caller in the same process. */
    public DisplayServer start() {
        Thread thread = new Thread(this::serve, "DisplayServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> session(socket), "DisplayServer-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket socket) {
        Session session = new Session(socket);
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                int magic = in.readInt();
                int type = in.readUnsignedByte();
                in.readUnsignedByte(); // flags
                in.readShort(); // reserved
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (magic != MAGIC) {
                    log("bad magic " + magic);
                    continue;
                }
                String text = new String(payload, StandardCharsets.UTF_8);
                switch (type) {
                    case HANDSHAKE -> {
                        log("handshake " + text);
                        session.handshake(text);
                    }
                    case PING -> {
                        log("ping");
                        session.keyFrameWanted = true;
                    }
                    case TOUCH -> log("touch " + text);
                    case SCROLL -> log("scroll " + text);
                    case DISCONNECT -> log("disconnect");
                    default -> log("packet " + type + " " + text);
                }
            }
        } catch (IOException e) {
            log("closed");
        } finally {
            session.open = false;
        }
    }

    private void log(String line) {
        received.add(line);
        System.out.println(line);
    }

    /** One connection: its output and the stream that starts after an accepted handshake. */
    private class Session {
        final Socket socket;
        volatile boolean open = true;
        volatile boolean keyFrameWanted;

        Session(Socket socket) {
            this.socket = socket;
        }

        void handshake(String json) throws IOException {
            if (refusal != null) {
                send(HANDSHAKE_ACK, "{\"accepted\":false,\"protocolVersion\":1,\"serverName\":\"" + name()
                        + "\",\"errorMessage\":\"" + refusal + "\"}");
                return;
            }
            send(HANDSHAKE_ACK, "{\"accepted\":true,\"protocolVersion\":1,\"serverName\":\"" + name() + "\"}");
            int width = Integer.parseInt(field(json, "screenWidth"));
            int height = Integer.parseInt(field(json, "screenHeight"));
            Thread stream = new Thread(() -> stream(width, height), "DisplayServer-stream");
            stream.setDaemon(true);
            stream.start();
        }

        /** Sends the config for the handshake's screen size, then frames at its rate. */
        private void stream(int width, int height) {
            try {
                Thread.sleep(300); // an encoder takes a moment to start
                boolean hevc = codec.equals("hevc");
                byte[] size = {(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
                // The parameter sets are a few fixed bytes with the handshake's width and height
                // appended as two big-endian 16-bit values, whereas an SPS under the H.264 or HEVC
                // standard codes the picture size in exp-Golomb fields, so these carry no real
                // stream parameters.
                byte[] sps = hevc ? new byte[] {0x42, 0x01, size[0], size[1], size[2], size[3]}
                        : new byte[] {0x67, 0x42, 0, 0x1f, size[0], size[1], size[2], size[3]};
                byte[] pps = hevc ? new byte[] {0x44, 0x01, (byte) 0xc1} : new byte[] {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
                String vps = hevc ? ",\"vps\":\"" + Base64.getEncoder().encodeToString(new byte[] {0x40, 0x01, 0x0c}) + "\"" : "";
                send(VIDEO_CONFIG, "{\"codec\":\"" + codec + "\",\"width\":" + width + ",\"height\":" + height
                        + ",\"frameRate\":" + FRAME_RATE + ",\"bitrate\":" + width * height * FRAME_RATE / 10
                        + ",\"keyFrameInterval\":" + KEY_FRAME_INTERVAL
                        + ",\"sps\":\"" + Base64.getEncoder().encodeToString(sps)
                        + "\",\"pps\":\"" + Base64.getEncoder().encodeToString(pps) + "\"" + vps + "}");
                long start = System.nanoTime();
                for (int number = 0; open && number != frameLimit; number++) {
                    boolean key = number % KEY_FRAME_INTERVAL == 0 || keyFrameWanted;
                    keyFrameWanted = false;
                    ByteBuffer frame = ByteBuffer.allocate(16 + 64);
                    frame.putLong((System.nanoTime() - start) / 1000).putInt(number).put((byte) (key ? 1 : 0)).put(new byte[3]);
                    // Each frame body is only a four-byte start code, one header byte chosen by
                    // whether the frame is a key frame, and the frame number; unlike an encoder's
                    // output, it holds no slice data and no picture.
                    frame.put(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)}).putInt(number);
                    send(VIDEO_DATA, frame.array());
                    Thread.sleep(1000 / FRAME_RATE);
                }
                if (open) {
                    send(DISCONNECT, new byte[0]);
                    socket.close();
                }
            } catch (IOException | InterruptedException e) {
                open = false;
            }
        }

        private void send(int type, String json) throws IOException {
            send(type, json.getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void send(int type, byte[] payload) throws IOException {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(MAGIC);
            out.writeByte(type);
            out.writeByte(0);
            out.writeShort(0);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        private String name() {
            return "Stand-in on port " + port();
        }
    }

    /** The value of a flat JSON object's number or string field. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no " + name + " in " + json);
        }
        return m.group(1);
    }
}
