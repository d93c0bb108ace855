package net.belvavio.browses;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.belvavio.browses.database.AdBlockDatabase;
import net.belvavio.browses.packet.Ip4Header;
import net.belvavio.browses.packet.IpPacketFactory;
import net.belvavio.browses.packet.transport.exception.PacketParseException;
import net.belvavio.browses.udp.UdpHeader;
import net.belvavio.browses.udp.UdpPackets;

/**
 * DNS ad blocking through a local VPN. The tunnel routes only a private DNS server address into
 * itself and hands that address to the system as its DNS server, so only DNS queries come through
 * it. A query for a host the ad-block database blocks is answered with an empty answer; any other
 * is forwarded to the upstream DNS server through a protected socket and its answer written back.
 * Started by the menu's "DNS ad block" switch (BrowserMenuFragment.toggleVpn) or, after consent,
 * by MainActivity (request 8888); stopped with stopService or by closing tunnelDescriptor.
 */
public class DNSVPNService extends VpnService implements Runnable {
    /** True while the packet loop runs; the loop ends when it is cleared or the tunnel closes. */
    public static boolean running;
    /** The tunnel from Builder.establish(); closing it ends the loop and the service. */
    public static ParcelFileDescriptor tunnelDescriptor;

    // Private addresses: the tunnel's own, and the DNS server it routes into itself.
    private static final String TUNNEL_ADDRESS = "10.111.222.1";
    /**
     * Only this address is routed into the tunnel. The system is told it is the DNS server, so
     * only DNS queries arrive.
     */
    private static final String DNS_ADDRESS = "10.111.222.2";
    private static final int DNS_PORT = 53;
    /**
     * The IPv4 protocol number of UDP.
     */
    private static final int UDP = 17;
    private static final int UPSTREAM_TIMEOUT = 5000;
    private static final int PACKET_SIZE = 32767;

    private Thread thread;
    private ParcelFileDescriptor tunnel;
    /** Where forwarded queries go: the "dnsServer" setting, else the network's DNS server. */
    InetSocketAddress upstream;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the loop runs is ignored, so only one thread ever reads the tunnel.
        if (thread != null && thread.isAlive()) return START_NOT_STICKY;
        // The decision comes from the app's ad-block database, opened by MainActivity.
        if (MainActivity.adDb == null || (upstream = upstreamServer()) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        tunnel = new Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(TUNNEL_ADDRESS, 32)
                .addRoute(DNS_ADDRESS, 32)
                .addDnsServer(DNS_ADDRESS)
                // Only IPv4 goes through the tunnel; IPv6 traffic keeps its own way.
                .allowFamily(OsConstants.AF_INET6)
                .setBlocking(true)
                .establish();
        if (tunnel == null) {
            // No VPN consent.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Published so other code can stop the service by closing the tunnel.
        tunnelDescriptor = tunnel;
        running = true;
        thread = new Thread(this, "DNSVPNService");
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            // However the loop ends, the flag is cleared, the tunnel closed and the service
            // stopped.
            runLoop(new FileInputStream(tunnel.getFileDescriptor()), new FileOutputStream(tunnel.getFileDescriptor()));
        } finally {
            running = false;
            closeTunnel(tunnel);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        closeTunnel(tunnel);
        super.onDestroy();
    }

    private static void closeTunnel(ParcelFileDescriptor tunnel) {
        if (tunnel == null) return;
        try {
            tunnel.close();
        } catch (IOException ignored) {
        }
        // Cleared only while it still refers to this tunnel, so a tunnel from a later start is
        // kept.
        if (tunnelDescriptor == tunnel) tunnelDescriptor = null;
    }

    /** The "dnsServer" setting (an address), or else the first DNS server of the current network. */
    private InetSocketAddress upstreamServer() {
        String server = MainActivity.settings.getStoredString("dnsServer");
        // A setting that does not resolve stops the service; there is no fallback to the network's
        // server.
        if (server.length() > 0) {
            try {
                return new InetSocketAddress(InetAddress.getByName(server), DNS_PORT);
            } catch (UnknownHostException e) {
                return null;
            }
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Before API 23 there is no active-network call, so every network is tried and the first
        // with a DNS server wins. A null active network is skipped below.
        Network[] networks = Build.VERSION.SDK_INT >= 23
                ? new Network[] {manager.getActiveNetwork()} : manager.getAllNetworks();
        for (Network network : networks) {
            LinkProperties link = network == null ? null : manager.getLinkProperties(network);
            if (link == null) continue;
            List<InetAddress> servers = link.getDnsServers();
            if (!servers.isEmpty()) return new InetSocketAddress(servers.get(0), DNS_PORT);
        }
        return null;
    }

    /** Reads packets from the tunnel until it is closed or running is cleared. */
    void runLoop(InputStream in, OutputStream out) {
        // One buffer is reused for every read. Each packet is copied out at its length, so that
        // handlePacket and the threads it starts never see the bytes of a later read.
        byte[] packet = new byte[PACKET_SIZE];
        try {
            int length;
            while (running && (length = in.read(packet)) >= 0) {
                if (length > 0) handlePacket(Arrays.copyOf(packet, length), out);
            }
        } catch (IOException e) {
            // The tunnel was closed.
        }
    }

    private void handlePacket(byte[] packet, final OutputStream out) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        final Ip4Header ip;
        final UdpHeader udp;
        try {
            ip = IpPacketFactory.createIp4Header(buffer);
            // Non-UDP packets are dropped without an answer.
            if (ip.getProtocol() != UDP) return;
            udp = UdpPackets.parseHeader(buffer);
        } catch (PacketParseException e) {
            return;
        }
        if (udp.getDestinationPort() != DNS_PORT) return;
        // After both headers are parsed the buffer is at the DNS payload, so this is the query
        // exactly as the asker sent it.
        final byte[] query = new byte[buffer.remaining()];
        buffer.get(query);
        int end = questionEnd(query);
        // Queries that questionEnd rejects are never blocked; they are forwarded unchanged.
        if (end > 0 && isBlockedHost(queryHost(query))) {
            writePacket(out, UdpPackets.buildPacket(ip, udp, emptyAnswer(query, end)));
            return;
        }
        // Each forwarded query gets its own thread, so a slow upstream (up to the 5 s timeout)
        // does not hold up the read loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                forward(ip, udp, query, out);
            }
        }).start();
    }

    /** Sends the query upstream and writes the answer into the tunnel, addressed to the asker. */
    private void forward(Ip4Header ip, UdpHeader udp, byte[] query, OutputStream out) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // Keeps this socket's traffic out of the tunnel and on the underlying network.
            protect(socket);
            socket.setSoTimeout(UPSTREAM_TIMEOUT);
            socket.send(new DatagramPacket(query, query.length, upstream));
            DatagramPacket answer = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
            socket.receive(answer);
            writePacket(out, UdpPackets.buildPacket(ip, udp, Arrays.copyOf(answer.getData(), answer.getLength())));
        } catch (IOException e) {
            // No answer: the asker times out and asks again.
        } finally {
            if (socket != null) socket.close();
        }
    }

    private static void writePacket(OutputStream out, byte[] packet) {
        // Both the loop and the forward threads write here. The lock keeps each packet a single,
        // uninterrupted write.
        synchronized (out) {
            try {
                out.write(packet);
            } catch (IOException ignored) {
                // The tunnel was closed; the loop ends on its next read.
            }
        }
    }

    private static boolean isBlockedHost(String host) {
        // A query has a host, not a page request: only the host lists decide it.
        return AdBlockDatabase.isListedHost("http://" + host + "/");
    }

    /**
     * Offset just after the question of a DNS query holding one question, or -1 when the payload
     * is not such a query (too short, a response, other question counts, compressed name).
     */
    static int questionEnd(byte[] dns) {
        // The header is 12 bytes. The top bit of byte 2 is QR (set on responses), and bytes 4-5
        // are the question count, which must be exactly 1.
        if (dns.length < 12 || (dns[2] & 0x80) != 0 || dns[4] != 0 || dns[5] != 1) return -1;
        int i = 12;
        while (i < dns.length && dns[i] != 0) {
            // Labels with either of the top two bits set are compression pointers or reserved, so
            // a length never exceeds 63 here.
            if ((dns[i] & 0xC0) != 0) return -1;
            // Example: "\3www\7example\3com\0" at offset 12 steps i through 16, 24 and 28 and
            // stops on the zero at 28. The result is 33: one zero byte, then two bytes of type and
            // two of class.
            i += 1 + dns[i];
        }
        // The name's closing zero byte, then type and class.
        return i + 5 <= dns.length ? i + 5 : -1;
    }

    /** The host name asked for, lower case, of a query whose questionEnd is positive. */
    static String queryHost(byte[] dns) {
        StringBuilder host = new StringBuilder();
        // Relies on questionEnd having accepted the same bytes; the name is not bounds-checked
        // again here.
        for (int i = 12; dns[i] != 0; i += 1 + dns[i]) {
            if (host.length() > 0) host.append('.');
            host.append(new String(dns, i + 1, dns[i], StandardCharsets.US_ASCII));
        }
        return host.toString().toLowerCase(Locale.ROOT);
    }

    /** A response to the query with no records: header and question, no error. */
    static byte[] emptyAnswer(byte[] query, int questionEnd) {
        // The ID in bytes 0-1 and the one question are kept, so the asker pairs the response with
        // its query. Anything after the question is dropped.
        byte[] answer = Arrays.copyOf(query, questionEnd);
        // QR set; opcode and RD kept; AA and TC cleared.
        answer[2] = (byte) (0x80 | (query[2] & 0x79));
        // RA set, RCODE 0.
        answer[3] = (byte) 0x80;
        // No answer, authority or additional records.
        Arrays.fill(answer, 6, 12, (byte) 0);
        return answer;
    }
}
