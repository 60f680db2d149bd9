/*
 * Tests the proxy through real sockets on PROXY_PORT. It covers SOCKS5 CONNECT by domain, IPv4 and
 * IPv6 with its failure codes, HTTP CONNECT tunnels and their 502 answer, and blocking of the
 * phone's loopback for other devices. It also covers a tunnel that stays idle in one direction,
 * plain HTTP forwarding, byte counting and stopping. Each test gets a fresh proxy and a fresh echo
 * server, and the tunnels end at that echo server. tearDown waits until the port refuses
 * connections so that the next test can bind it again. The static helpers are shared with
 * MainActivityTest.
 */
package com.dortevex.vitmesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VitMeshProxyServerTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts with a new proxy.
     */
    private final VitMeshProxyServer proxy = new VitMeshProxyServer();
    private ServerSocket echo;

    /** A server that sends back whatever each connection writes, on a port of its own. */
    static ServerSocket startEcho() throws IOException {
        // Port 0 lets the system pick a free port; callers read it with getLocalPort.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    // Each connection gets its own thread, so several tunnels can echo at the same
                    // time.
                    new Thread(() -> {
                        try (Socket s = socket) {
                            // Copies everything back until the client closes its side, then closes
                            // the socket.
                            s.getInputStream().transferTo(s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    }).start();
                } catch (IOException e) {
                    // accept throws once the server socket is closed by the test, which ends this
                    // loop.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    static Socket toProxy() throws IOException {
        return toProxy(InetAddress.getLoopbackAddress());
    }

    /** Connects to the proxy at this machine's address, which the proxy then sees as the client's. */
    static Socket toProxy(InetAddress address) throws IOException {
        Socket socket = new Socket(address, VitMeshProxyServer.PROXY_PORT);
        // A 5 s read timeout makes a proxy that never answers fail the test instead of blocking
        // it.
        socket.setSoTimeout(5000);
        return socket;
    }

    /** An address of this machine that is not loopback: a client from it stands for another device. */
    private static InetAddress otherDeviceAddress() throws IOException {
        // Takes the first non-loopback IPv4 address of any interface. If none exists, the
        // IOException fails the test that needs it.
        return NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst()
                .orElseThrow(() -> new IOException("this machine has no address but loopback"));
    }

    /** Opens an HTTP CONNECT tunnel through the proxy to 127.0.0.1:port. */
    static Socket httpConnect(int port) throws IOException {
        return httpConnect(toProxy(), "127.0.0.1", port);
    }

    private static Socket httpConnect(Socket socket, String host, int port) throws IOException {
        // Without the Host header this is the same request line that other tests send by hand.
        socket.getOutputStream().write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        byte[] established = "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[established.length];
        // Reads exactly as many bytes as the expected reply, so no tunnel data is consumed. A
        // shorter answer followed by a close throws EOFException.
        new DataInputStream(socket.getInputStream()).readFully(reply);
        assertArrayEquals(established, reply);
        return socket;
    }

    /** Sends "ping" through an open tunnel and expects it back from the echo server. */
    static void assertEchoes(Socket tunnel) throws IOException {
        // The tunnel is closed after the check, which lets the proxy end both pipes.
        try (Socket s = tunnel) {
            s.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
            byte[] back = new byte[4];
            new DataInputStream(s.getInputStream()).readFully(back);
            assertEquals("ping", new String(back, StandardCharsets.UTF_8));
        }
    }

    private static String readAll(Socket socket) throws IOException {
        try (Socket s = socket) {
            // Reads until the proxy closes the connection. It is used where the proxy answers and
            // then hangs up; an empty result means it sent nothing more before closing.
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int closedPort() throws IOException {
        // The port has just been bound and released, so nothing listens on it and a connection to
        // it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * True once a connection to the proxy's port is refused. The listening socket closes when the
     * accept thread wakes from stop(), a moment after the call returns.
     */
    static boolean refusedSoon() throws Exception {
        // Up to 100 tries 10 ms apart. A successful connect is closed at once and retried;
        // ConnectException means nothing listens any more.
        for (int i = 0; i < 100; i++) {
            try {
                toProxy().close();
                Thread.sleep(10);
            } catch (ConnectException refused) {
                return true;
            }
        }
        return false;
    }

    /** Greets as a SOCKS5 client, sends a CONNECT for the address and checks the reply's code. */
    private static Socket socks5(int atyp, byte[] address, int port, int expectedReply) throws IOException {
        Socket socket = toProxy();
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
        out.write(new byte[]{5, 1, 0});
        byte[] method = new byte[2];
        in.readFully(method);
        // The proxy must pick version 5, method 0.
        assertArrayEquals(new byte[]{5, 0}, method);
        // CONNECT request header: version 5, command 1, reserved 0, then the address type.
        out.write(new byte[]{5, 1, 0, (byte) atyp});
        out.write(address);
        // Port in network order. For example, 8080 is sent as 0x1F then 0x90.
        out.write(new byte[]{(byte) (port >> 8), (byte) port});
        byte[] reply = new byte[10];
        in.readFully(reply);
        assertArrayEquals(new byte[]{5, (byte) expectedReply, 0, 1, 0, 0, 0, 0, 0, 0}, reply);
        return socket;
    }

    @Before
    public void setUp() throws IOException {
        proxy.start();
        echo = startEcho();
    }

    @After
    public void tearDown() throws Exception {
        proxy.stop();
        echo.close();
        refusedSoon(); // so that the next test can bind the port again
    }

    @Test
    public void socks5TunnelsByDomainIpv4AndIpv6AndRepliesFailure() throws IOException {
        int port = echo.getLocalPort();
        // Address type 3 is a domain, given as a length byte of 9 followed by the nine letters of
        // "localhost".
        assertEchoes(socks5(3, new byte[]{9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'}, port, 0));
        assertEchoes(socks5(1, new byte[]{127, 0, 0, 1}, port, 0));
        byte[] ipv6Loopback = new byte[16];
        ipv6Loopback[15] = 1;
        // Address type 4 takes 16 bytes; all zero except the last one, they are the IPv6 loopback
        // ::1.
        assertEchoes(socks5(4, ipv6Loopback, port, 0));
        // A refused destination gives code 1 (general failure), after which the proxy closes the
        // connection without sending anything more.
        assertEquals("", readAll(socks5(1, new byte[]{127, 0, 0, 1}, closedPort(), 1)));
    }

    @Test
    public void socks5RefusesAnUnsupportedAddressType() throws IOException {
        // Type 2 is not a SOCKS5 address type and no address is sent after it. The proxy must
        // answer code 8 (address type not supported) and close.
        assertEquals("", readAll(socks5(2, new byte[0], 0, 8)));
    }

    @Test
    public void httpConnectTunnelsOrAnswers502() throws IOException {
        assertEchoes(httpConnect(echo.getLocalPort()));
        Socket socket = toProxy();
        // A destination with no listener is answered with a 502 and the connection is closed.
        socket.getOutputStream().write(("CONNECT 127.0.0.1:" + closedPort() + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", readAll(socket));

        // Another device reaches its destinations through the proxy, but not this phone's loopback.
        InetAddress other = otherDeviceAddress();
        // The echo server is bound to all interfaces, so it can be reached at the other address. A
        // CONNECT from that client to that address must tunnel normally.
        assertEchoes(httpConnect(toProxy(other), other.getHostAddress(), echo.getLocalPort()));
        Socket toLoopback = toProxy(other);
        toLoopback.getOutputStream().write(("CONNECT 127.0.0.1:" + echo.getLocalPort() + " HTTP/1.1\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", readAll(toLoopback));
    }

    @Test
    public void aDownloadGoesOnWhileTheClientSendsNothingPastTheReadTimeout() throws Exception {
        // The destination sends a byte every 16 s; the client only listens, beyond the proxy's 30 s.
        ServerSocket slow = new ServerSocket(0);
        Thread sender = new Thread(() -> {
            try (Socket s = slow.accept()) {
                for (int i = 0; i < 3; i++) {
                    // The first byte goes out at once and the next two follow after 16 s each,
                    // about 32 s in all.
                    if (i > 0) Thread.sleep(16_000);
                    s.getOutputStream().write('x');
                }
            } catch (Exception ignored) {
            }
        });
        sender.setDaemon(true);
        sender.start();
        try (Socket tunnel = httpConnect(slow.getLocalPort())) {
            // 20 s is longer than each 16 s gap, so only a tunnel closed by the proxy, not the
            // client's own timeout, can fail the read.
            tunnel.setSoTimeout(20_000);
            byte[] received = new byte[3];
            new DataInputStream(tunnel.getInputStream()).readFully(received);
            assertEquals("xxx", new String(received, StandardCharsets.UTF_8));
        } finally {
            // Closing the listening socket lets the sender's accept fail if the proxy never
            // connected.
            slow.close();
        }
    }

    @Test
    public void plainHttpIsSentOnWithThePathAndHeadersOr502() throws IOException {
        AtomicReference<String> seen = new AtomicReference<>();
        // The JDK's HTTP server on a free loopback port stands in as the destination.
        HttpServer destination = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        destination.createContext("/", exchange -> {
            // Records the path with its query and the X-Kept header, so the test can check what
            // the proxy sent on.
            seen.set(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Kept"));
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        destination.start();
        try {
            String origin = "http://127.0.0.1:" + destination.getAddress().getPort();
            Socket socket = toProxy();
            // The request line uses the absolute URL. The destination must see only "/path?q=1"
            // with the header kept. Connection: close makes the exchange end with a close, so
            // readAll returns.
            socket.getOutputStream().write(("GET " + origin + "/path?q=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + "X-Kept: yes\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String answer = readAll(socket);
            // On failure the assertion message shows the whole answer.
            assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello"));
            assertEquals("/path?q=1 yes", seen.get());
        } finally {
            destination.stop(0);
        }
        Socket socket = toProxy();
        // With no listener at the destination, the proxy answers with a 502 and closes.
        socket.getOutputStream().write(("GET http://127.0.0.1:" + closedPort() + "/ HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 502 Bad Gateway\r\n\r\n", readAll(socket));
    }

    @Test
    public void countsForwardedBytesAndStops() throws Exception {
        AtomicLong reported = new AtomicLong();
        // The two pipes may report their totals out of order: the largest is the total.
        proxy.setListener(total -> reported.accumulateAndGet(total, Math::max));
        assertTrue(proxy.isRunning());
        // "ping" each way gives 4 + 4 = 8 bytes.
        assertEchoes(httpConnect(echo.getLocalPort()));
        long deadline = System.currentTimeMillis() + 5000;
        // The pipes report after forwarding, so this polls for up to 5 s.
        while (reported.get() < 8 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(8, reported.get());
        assertEquals(8, proxy.getTotalBytesTransferred());

        proxy.stop();
        assertFalse(proxy.isRunning());
        // stop() returns before the listening socket closes, so the check polls.
        assertTrue("the port still accepts after stop()", refusedSoon());
    }
}
