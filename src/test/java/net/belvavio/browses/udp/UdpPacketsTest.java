/*
 * Tests the packet parsing and checksum helpers against hand-built byte arrays. A helper assembles
 * a full IPv4/UDP datagram field by field with a ByteBuffer. One test cuts or corrupts input and
 * expects PacketParseException. The other checks the checksum of a known 20-byte header and of an
 * odd-length array.
 */
package net.belvavio.browses.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;

import net.belvavio.browses.packet.IpPacketFactory;
import net.belvavio.browses.packet.PacketUtil;
import net.belvavio.browses.packet.transport.exception.PacketParseException;

import org.junit.Test;

public class UdpPacketsTest {

  private static final int ASKER = 0x0A6FDE01; // 10.111.222.1
  private static final int SERVER = 0x0A6FDE02; // 10.111.222.2
  private static final byte[] QUERY = {0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0,
      3, 'a', 'd', 's', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0, 0, 1, 0, 1};

  /** An IPv4/UDP DNS query from ASKER:40000 to SERVER:53, checksums as a kernel writes them. */
  private static byte[] queryPacket() {
    // 28 bytes are a 20-byte IPv4 header with no options plus the 8-byte UDP header, followed by
    // the payload.
    ByteBuffer packet = ByteBuffer.allocate(28 + QUERY.length);
    packet.put((byte) 0x45).put((byte) 0).putShort((short) packet.capacity())
        .putShort((short) 0x1c46).putShort((short) 0x4000).put((byte) 64).put((byte) 17)
        .putShort((short) 0).putInt(ASKER).putInt(SERVER);
    // The header checksum is computed while its field at offset 10 still holds zero, then written
    // there with an absolute put, so the header's checksum verifies to zero.
    packet.put(10, PacketUtil.calculateChecksum(packet.array(), 0, 20));
    packet.putShort((short) 40000).putShort((short) 53).putShort((short) (8 + QUERY.length))
        .putShort((short) 0x5a5a).put(QUERY);
    return packet.array();
  }

  @Test
  public void shortUdpHeaderAndNonIpv4PacketAreRejected() {
    try {
      // Seven bytes is one short of the fixed 8-byte UDP header.
      UdpPackets.parseHeader(ByteBuffer.wrap(new byte[7]));
      fail("a UDP header shorter than 8 bytes was parsed");
    } catch (PacketParseException expected) {
    }
    byte[] packet = queryPacket();
    // 0x65 changes the version nibble from 4 to 6 but keeps the header-length nibble, so only the
    // version check can reject it.
    packet[0] = 0x65;
    try {
      IpPacketFactory.createIp4Header(ByteBuffer.wrap(packet));
      fail("an IPv6 packet was parsed as IPv4");
    } catch (PacketParseException expected) {
    }
  }

  @Test
  public void checksumOfKnownHeaderAndOfOddLength() {
    byte[] header = {0x45, 0, 0, 0x73, 0, 0, 0x40, 0, 0x40, 0x11, 0, 0,
        (byte) 0xc0, (byte) 0xa8, 0, 1, (byte) 0xc0, (byte) 0xa8, 0, (byte) 0xc7};
    // The known header's checksum bytes 10 and 11 are zero. For the odd case, {1, 1, 0} becomes
    // the words 0x0101 and 0x0000, which sum to 0x0101, whose ones' complement is 0xFEFE.
    assertArrayEquals(new byte[] {(byte) 0xb8, 0x61}, PacketUtil.calculateChecksum(header, 0, 20));
    // An odd last byte is padded with zero.
    assertArrayEquals(new byte[] {(byte) 0xfe, (byte) 0xfe},
        PacketUtil.calculateChecksum(new byte[] {1, 1, 0}, 0, 3));
  }
}
