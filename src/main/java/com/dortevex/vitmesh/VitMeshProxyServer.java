package com.dortevex.vitmesh;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * VitMeshProxyServer
 *
 * A lightweight proxy running ON the HOST phone.
 * It listens on port 8888 and forwards every connection from
 * the guest phone straight to its real destination.
 *
 * Supported modes (auto-detected from the first byte):
 *   • SOCKS5
 *   • HTTP CONNECT
 *   • Plain HTTP
 */
public class VitMeshProxyServer {

    private static final String TAG = "";

    public static final int    PROXY_PORT        = 8888;
    public static final String HOTSPOT_GATEWAY_IP = "";

    private ServerSocket      serverSocket;
    private volatile boolean  running = false;
    private ExecutorService   executor;

    // total bytes forwarded across all connections
    private final AtomicLong  totalBytesTransferred = new AtomicLong(0);

    private OnBytesTransferredListener listener;

    // ── Public API ─────────────────────────────────────────────────────────

    public void setListener(OnBytesTransferredListener listener) {
        this.listener = listener;
    }

    public long getTotalBytesTransferred() {
        return totalBytesTransferred.get();
    }

    /**
     * Starts the proxy server.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket(PROXY_PORT);
        serverSocket.setReuseAddress(true);
        executor     = Executors.newCachedThreadPool();
        running      = true;

        Thread acceptThread = new Thread(() -> {
            Log.d(TAG, "ProxyServer listening on port " + PROXY_PORT);
            while (running) {
                try {
                    Socket client = serverSocket.accept();
                    executor.submit(() -> handleClient(client));
                } catch (IOException e) {
                    if (running) Log.e(TAG, "ProxyServer accept error: " + e.getMessage());
                }
            }
        }, "VitMesh-Proxy-Accept");

        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Shuts down the proxy server and all active tunnels.
     */
    public void stop() {
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
        if (executor != null) executor.shutdownNow();
        Log.d(TAG, "ProxyServer stopped. Total bytes forwarded: " + totalBytesTransferred.get());
    }

    public boolean isRunning() {
        return running;
    }

    // ── Connection handler ──────────────────────────────────────────────────

    private void handleClient(Socket client) {
        try {
            client.setSoTimeout(30_000);
            InputStream  in  = client.getInputStream();
            OutputStream out = client.getOutputStream();

            // Peek at the first byte to detect the protocol
            int first = in.read();
            if (first == -1) return;

            if (first == 0x05) {
                // SOCKS5 handshake
                handleSocks5(client, in, out);
            } else {
                // HTTP / CONNECT — first byte is part of the HTTP request line
                handleHttp(client, in, out, (byte) first);
            }

        } catch (Exception e) {
            Log.w(TAG, "ProxyServer client handler error: " + e.getMessage());
        } finally {
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    // ── SOCKS5 ─────────────────────────────────────────────────────────────
    //
    // Handshake flow:
    //   Guest → Host:  [05] [nMethods] [methods...]
    //   Host  → Guest: greeting reply
    //   Guest → Host:  [05] [CMD] [00] [ATYP] [DST.ADDR] [DST.PORT]
    //   Host  → Guest: connect reply
    //   ---- tunnel starts ----

    private void handleSocks5(Socket client, InputStream in, OutputStream out)
            throws IOException {

        // Read remaining greeting bytes (we already consumed the version byte)
        int nMethods = in.read();
        byte[] methods = new byte[nMethods];
        readFully(in, methods);

        // Reply to the greeting: version 5, no authentication
        out.write(new byte[]{0x05, 0x00});

        // Read connection request
        byte[] requestHeader = new byte[4]; // VER CMD RSV ATYP
        readFully(in, requestHeader);

        byte atyp = requestHeader[3];
        String host;

        switch (atyp) {
            case 0x01: { // IPv4
                byte[] addr = new byte[4];
                readFully(in, addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
                break;
            }
            case 0x03: { // Domain name
                int domainLen = in.read();
                byte[] domain = new byte[domainLen];
                readFully(in, domain);
                host = new String(domain, "UTF-8");
                break;
            }
            case 0x04: { // IPv6
                byte[] addr = new byte[16];
                readFully(in, addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
                break;
            }
            default:
                out.write(new byte[]{0x05, 0x08, 0x00, 0x01, 0, 0, 0, 0, 0, 0}); // address type not supported
                return;
        }

        // Read 2-byte port (big-endian)
        int port = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);

        Log.d(TAG, "SOCKS5 CONNECT → " + host + ":" + port);

        // Connect to the real destination
        try (Socket destination = connectDestination(client, host, port)) {
            destination.setSoTimeout(30_000);

            // Success reply
            out.write(new byte[]{0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0});

            // Start bidirectional forwarding
            tunnel(client, destination);
        } catch (IOException e) {
            Log.w(TAG, "SOCKS5: could not reach " + host + ":" + port + "" + e.getMessage());
            // Failure reply: general failure
            out.write(new byte[]{0x05, 0x01, 0x00, 0x01, 0, 0, 0, 0, 0, 0});
        }
    }

    // ── HTTP / CONNECT ──────────────────────────────────────────────────────
    //
    // HTTP CONNECT is used by browsers for HTTPS tunneling.
    // Plain HTTP (GET/POST without CONNECT) is forwarded with the request
    // line rewritten to a relative path.
    //
    // CONNECT flow:
    //   Guest  → Host:  "CONNECT host:port HTTP/1.1\r\n\r\n"
    //   Host   → Guest: "HTTP/1.1 200 Connection Established\r\n\r\n"
    //   ---- tunnel starts ----

    private void handleHttp(Socket client, InputStream in, OutputStream out,
                             byte firstByte) throws IOException {

        // Read the HTTP request line
        StringBuilder headerBuf = new StringBuilder();
        headerBuf.append((char) (firstByte & 0xFF));

        int b;
        while ((b = in.read()) != -1) {
            char c = (char) (b & 0xFF);
            headerBuf.append(c);
            // Stop after the CRLF that ends the request line
            if (headerBuf.length() > 2
                    && headerBuf.charAt(headerBuf.length() - 2) == '\r'
                    && headerBuf.charAt(headerBuf.length() - 1) == '\n') {
                break;
            }
        }

        // Read remaining headers until we hit the blank \r\n line
        StringBuilder allHeaders = new StringBuilder();
        StringBuilder currentLine = new StringBuilder();
        while ((b = in.read()) != -1) {
            char c = (char) (b & 0xFF);
            currentLine.append(c);
            if (currentLine.length() >= 2
                    && currentLine.toString().endsWith("\r\n")) {
                if (currentLine.toString().equals("\r\n")) break;
                allHeaders.append(currentLine);
                currentLine.setLength(0);
            }
        }

        // Parse the first line: METHOD REQUEST-URI HTTP/1.1
        String[] parts  = headerBuf.toString().trim().split(" ");
        if (parts.length < 2) return;
        String method   = parts[0];
        String uri      = parts[1];

        if ("CONNECT".equalsIgnoreCase(method)) {
            // Parse host:port from CONNECT request
            String[] hostPort = uri.split(":");
            String host = hostPort[0];
            int port    = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443;

            Log.d(TAG, "HTTP CONNECT → " + host + ":" + port);

            try (Socket destination = connectDestination(client, host, port)) {
                destination.setSoTimeout(30_000);
                // Tell the client the tunnel is ready
                out.write("HTTP/1.1 200 Connection Established\r\n\r\n"
                        .getBytes("UTF-8"));
                tunnel(client, destination);
            } catch (IOException e) {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("UTF-8"));
            }

        } else {
            // Plain HTTP forwarding — extract host from the absolute URL
            Socket destination = null;
            try {
                URL url = new URL(uri);
                String host = url.getHost();
                int port    = url.getPort() > 0 ? url.getPort() : 80;
                String path = url.getFile().isEmpty() ? "/" : url.getFile();

                Log.d(TAG, "HTTP " + method + "" + host + ":" + port + path);

                destination = connectDestination(client, host, port);
                destination.setSoTimeout(30_000);

                // Write the rewritten request line + headers to the destination
                OutputStream destOut = destination.getOutputStream();
                destOut.write((method + " " + path + " HTTP/1.1\r\n").getBytes("UTF-8"));
                destOut.write(allHeaders.toString().getBytes("UTF-8"));
                destOut.write("\r\n".getBytes("UTF-8"));

                tunnel(client, destination);

            } catch (IOException e) {
                if (destination != null) destination.close();
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes("UTF-8"));
            }
        }
    }

    /**
     * Connects to a client's destination. Services bound to this phone's loopback are for the
     * phone itself, so a client from another device may not reach them through the proxy.
     */
    private Socket connectDestination(Socket client, String host, int port) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if ((address.isLoopbackAddress() || address.isAnyLocalAddress())
                && !client.getInetAddress().isLoopbackAddress()) {
            throw new IOException("Refused " + host + " for " + client.getInetAddress());
        }
        return new Socket(address, port);
    }

    // ── Tunnel: bidirectional forwarding ────────────────────────────────────

    /**
     * Forwards bytes between client and destination in both directions
     * simultaneously using two threads. Counts every transferred byte.
     */
    private void tunnel(Socket client, Socket destination) {
        // When either direction last read: the tunnel is idle only when both are quiet
        AtomicLong lastRead = new AtomicLong(System.currentTimeMillis());
        Thread c2d = new Thread(() -> {
            try { pipe(client, destination, lastRead); } finally {
                try { client.close(); }      catch (Exception ignored) {}
                try { destination.close(); } catch (Exception ignored) {}
            }
        }, "VitMesh-Proxy-Pipe-AB");

        Thread d2c = new Thread(() -> {
            try { pipe(destination, client, lastRead); } finally {
                try { client.close(); }      catch (Exception ignored) {}
                try { destination.close(); } catch (Exception ignored) {}
            }
        }, "VitMesh-Proxy-Pipe-BA");

        c2d.setDaemon(true);
        d2c.setDaemon(true);
        c2d.start();
        d2c.start();

        try { c2d.join(); } catch (InterruptedException ignored) {}
        try { d2c.join(); } catch (InterruptedException ignored) {}
    }

    /**
     * Reads from {@code from} and writes to {@code to} until EOF or error.
     * A read timeout ends it only when the other direction has been quiet as long.
     * Updates {@link #totalBytesTransferred} on every write.
     */
    private void pipe(Socket from, Socket to, AtomicLong lastRead) {
        byte[] buf = new byte[8192];
        try {
            InputStream  in  = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while (true) {
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    if (System.currentTimeMillis() - lastRead.get() < from.getSoTimeout()) continue;
                    throw e;
                }
                if (n == -1) break;
                lastRead.set(System.currentTimeMillis());
                out.write(buf, 0, n);
                out.flush();
                long total = totalBytesTransferred.addAndGet(n);
                OnBytesTransferredListener current = listener;
                if (current != null) current.onBytes(total);
            }
        } catch (Exception ignored) {
            // normal — one side closed
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private void readFully(InputStream in, byte[] buf) throws IOException {
        int offset = 0;
        while (offset < buf.length) {
            int n = in.read(buf, offset, buf.length - offset);
            if (n == -1) throw new IOException("Stream ended unexpectedly");
            offset += n;
        }
    }

    // ── Listener interface ──────────────────────────────────────────────────

    public interface OnBytesTransferredListener {
        void onBytes(long totalBytes);
    }
}
