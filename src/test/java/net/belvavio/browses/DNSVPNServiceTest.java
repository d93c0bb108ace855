/*
 * Drives DNSVPNService.runLoop on its own thread, with a pipe as the tun input and a queue that
 * collects each packet the loop writes back. The test writes hand-built IPv4/UDP DNS queries into
 * the pipe. A blocked host must be answered straight back with an empty reply. Other hosts must
 * reach a local UDP socket that plays the upstream resolver, and its answer must come back wrapped
 * in a reply packet. Setup must give the service its upstream address and set the static running
 * flag before the loop thread starts.
 */
package net.belvavio.browses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.VpnService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.belvavio.browses.packet.PacketUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** The DNS ad-block VPN's packet loop, run over a pipe standing in for the tun device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DNSVPNServiceTest.ProtectingVpnService.class)
public class DNSVPNServiceTest {
    private static final int ASKER = 0x0A6FDE01; // 10.111.222.1, the tunnel's address
    private static final int DNS = 0x0A6FDE02; // 10.111.222.2, the DNS server routed into the tunnel

    /** Robolectric shadows protect(Socket) only; the service protects its DatagramSocket. */
    @Implements(VpnService.class)
    public static class ProtectingVpnService extends ShadowVpnService {
        /**
         * Every socket passed to protect is recorded here, and the test counts them to check that
         * forwarded queries went through protected sockets.
         */
        static final List<DatagramSocket> protectedSockets = new ArrayList<>();

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    private DatagramSocket dnsStandIn;
    private PipedOutputStream toTun;
    /**
     * Filled on the loop thread and drained by the test with timed polls, so a missing reply fails
     * after five seconds instead of hanging.
     */
    private final BlockingQueue<byte[]> fromTun = new LinkedBlockingQueue<>();
    private Thread loop;

    @Before
    public void startAppAndLoop() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("value", Context.MODE_PRIVATE)
                .edit().putBoolean("autocompleteSwitch", false).commit();
        // The app opens the ad-block database the service decides from.
        MainActivityTest.startPastFirstRun();
        assertNotNull(MainActivity.adDb);

        // Bound to an ephemeral loopback port; the five-second timeout makes each receive fail,
        // rather than block forever, when a query is never forwarded.
        dnsStandIn = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        dnsStandIn.setSoTimeout(5000);
        final DNSVPNService service = Robolectric.buildService(DNSVPNService.class).create().get();
        // Set before the loop starts, since forwarded queries go to this address.
        service.upstream = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), dnsStandIn.getLocalPort());

        // The 64 KiB pipe buffer lets the test write whole packets before the loop thread reads
        // them; a write larger than the free space would block until the loop reads.
        final PipedInputStream tunIn = new PipedInputStream(65536);
        toTun = new PipedOutputStream(tunIn);
        // Each write of the service is one packet into the tun.
        final OutputStream tunOut = new ByteArrayOutputStream() {
            @Override
            public void write(byte[] b, int off, int len) {
                // Copies the slice so the queued packet stays fixed if the array changes later;
                // nothing is kept in the ByteArrayOutputStream's own buffer.
                fromTun.add(Arrays.copyOfRange(b, off, off + len));
            }
        };
        DNSVPNService.running = true;
        loop = new Thread(new Runnable() {
            @Override
            public void run() {
                service.runLoop(tunIn, tunOut);
            }
        });
        loop.start();
    }

    @After
    public void stop() {
        // Resets the static flag set in setup so it does not carry into the next test.
        DNSVPNService.running = false;
        dnsStandIn.close();
    }

    @Test
    public void blockedHostIsAnsweredEmptyOthersGoUpstreamAndBack() throws Exception {
        // A host of the shipped block list: answered at once with no records.
        byte[] adQuery = query(0x1111, "adservice.google.com");
        toTun.write(packet(40000, adQuery));
        toTun.flush();
        byte[] blocked = fromTun.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer for the blocked host", blocked);
        // checkReply validates the IP and UDP wrapping and returns the DNS payload from byte 28
        // on.
        byte[] dns = checkReply(blocked, 40000);
        // The empty answer has the query's length: the same 12-byte header and question, with only
        // flags changed.
        assertEquals(adQuery.length, dns.length);
        assertEquals(0x1111, ByteBuffer.wrap(dns).getShort(0) & 0xFFFF);
        // Byte 2 holds the QR bit (0x80) that marks a response, the low four bits of byte 3 are
        // the RCODE, and bytes 6-7 are the answer count.
        assertTrue("a response", (dns[2] & 0x80) != 0);
        assertEquals("no error", 0, dns[3] & 0x0F);
        assertEquals("no answer records", 0, ByteBuffer.wrap(dns).getShort(6));
        // Bytes from 12 on are the question section, which must be echoed unchanged.
        assertArrayEquals("the question is kept", Arrays.copyOfRange(adQuery, 12, adQuery.length),
                Arrays.copyOfRange(dns, 12, dns.length));

        // Any other host, also one that a page-request pattern would take for an ad: forwarded
        // upstream through a protected socket, the answer written back.
        DatagramPacket asked = new DatagramPacket(new byte[512], 512);
        for (String host : new String[] {"www.adobe.com", "admin.example.com"}) {
            toTun.write(packet(40002, query(0x3333, host)));
            toTun.flush();
            dnsStandIn.receive(asked);
            assertArrayEquals(query(0x3333, host), Arrays.copyOf(asked.getData(), asked.getLength()));
        }
        byte[] query = query(0x2222, "example.org");
        toTun.write(packet(40001, query));
        toTun.flush();
        dnsStandIn.receive(asked);
        assertArrayEquals(query, Arrays.copyOf(asked.getData(), asked.getLength()));
        // The blocked query adds no protected socket; each of the three forwarded queries adds
        // one.
        assertEquals(3, ProtectingVpnService.protectedSockets.size());
        // The answer copies the query and appends one 16-byte record: 0x81 0x80 sets QR, RD and
        // RA, and byte 7 sets the answer count to 1.
        byte[] answer = Arrays.copyOf(query, query.length + 16);
        answer[2] = (byte) 0x81;
        answer[3] = (byte) 0x80;
        answer[7] = 1;
        // 0xC00C is a compression pointer to the name at offset 12, followed by type A, class IN,
        // TTL 300, a length of 4 and four address bytes: 2+2+2+4+2+4 = 16.
        ByteBuffer.wrap(answer, query.length, 16).putShort((short) 0xC00C).putShort((short) 1)
                .putShort((short) 1).putInt(300).putShort((short) 4).putInt(0x7F000001);
        // Sent back to the address the query arrived from, which is the service's forwarding
        // socket.
        dnsStandIn.send(new DatagramPacket(answer, answer.length, asked.getSocketAddress()));
        byte[] forwarded = fromTun.poll(5, TimeUnit.SECONDS);
        assertNotNull("the upstream answer never came back", forwarded);
        assertArrayEquals(answer, checkReply(forwarded, 40001));

        // Closing the tunnel ends the loop.
        toTun.close();
        // The join is bounded at five seconds, so a loop that keeps running fails the isAlive
        // check instead of hanging the test.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }

    /** Checks the reply goes from the DNS address and port 53 back to the asker, with valid lengths and checksum; returns its payload. */
    private static byte[] checkReply(byte[] reply, int askerPort) {
        ByteBuffer buffer = ByteBuffer.wrap(reply);
        // 0x45 is IPv4 with a 20-byte header, so UDP starts at byte 20; protocol byte 17 is UDP.
        assertEquals(0x45, reply[0]);
        assertEquals(17, reply[9]);
        assertEquals(DNS, buffer.getInt(12));
        assertEquals(ASKER, buffer.getInt(16));
        // Summing a valid header, checksum field included, gives zero, so recomputing over the 20
        // bytes must yield {0, 0}.
        assertArrayEquals("IP header checksum", new byte[] {0, 0}, PacketUtil.calculateChecksum(reply, 0, 20));
        assertEquals(reply.length, buffer.getShort(2) & 0xFFFF);
        assertEquals(53, buffer.getShort(20) & 0xFFFF);
        assertEquals(askerPort, buffer.getShort(22) & 0xFFFF);
        // The UDP length covers its 8-byte header plus payload, which is the total length minus
        // the 20-byte IP header.
        assertEquals(reply.length - 20, buffer.getShort(24) & 0xFFFF);
        assertEquals("UDP checksum unset (optional over IPv4)", 0, buffer.getShort(26));
        return Arrays.copyOfRange(reply, 28, reply.length);
    }

    /** A DNS query with one question (type A, class IN) for host. */
    private static byte[] query(int id, String host) {
        // For "example.org" (11 chars), the labels encode as 1+7+1+3 bytes plus a closing zero,
        // which is 13 = length + 2; 4 bytes of type and class follow. Sizing counts chars, so
        // hosts are taken to be ASCII.
        ByteBuffer dns = ByteBuffer.allocate(12 + host.length() + 2 + 4);
        // Header: the id, flags 0x0100 (recursion desired), one question, and zero answer,
        // authority and additional records.
        dns.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0);
        for (String label : host.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes());
        }
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return dns.array();
    }

    /** The IPv4/UDP packet the system writes into the tun for a query from port to the DNS address. */
    private static byte[] packet(int port, byte[] dns) {
        // The header fields in order are version/IHL, TOS, total length, identification, flags
        // with the don't-fragment bit (0x4000), TTL 64, protocol 17, a zero checksum placeholder,
        // source and destination.
        ByteBuffer packet = ByteBuffer.allocate(28 + dns.length);
        packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity()).putShort((short) 0x1c46)
                .putShort((short) 0x4000).put((byte) 64).put((byte) 17).putShort((short) 0)
                .putInt(ASKER).putInt(DNS);
        // The checksum is computed while its field is still zero. It is then written with an
        // absolute put at offset 10, which leaves the position at 20, where the UDP header
        // continues.
        packet.put(10, PacketUtil.calculateChecksum(packet.array(), 0, 20));
        // UDP checksum 0 means none, which IPv4 allows.
        packet.putShort((short) port).putShort((short) 53).putShort((short) (8 + dns.length))
                .putShort((short) 0).put(dns);
        return packet.array();
    }
}
