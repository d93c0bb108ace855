/*
 * Reads UDP headers from a ByteBuffer and builds a reply datagram addressed back to the sender of
 * a given IPv4/UDP packet. buildPacket copies the incoming IP header, swaps its addresses and the
 * UDP ports, and gives it a fresh identification. It then recomputes the IPv4 header checksum and
 * lays the header, an 8-byte UDP header and the payload into one byte array.
 */
package net.belvavio.browses.udp;

import java.nio.ByteBuffer;

import net.belvavio.browses.packet.Ip4Header;
import net.belvavio.browses.packet.IpPacketFactory;
import net.belvavio.browses.packet.PacketUtil;
import net.belvavio.browses.packet.transport.exception.PacketParseException;

public class UdpPackets {

  /**
   * Consumes exactly 8 bytes from the buffer's position, in the buffer's byte order; ports and
   * length are masked to 0..65535 while the checksum stays a signed short.
   */
  public static UdpHeader parseHeader(ByteBuffer buffer) throws PacketParseException {
    if (buffer.remaining() < 8) {
      throw new PacketParseException("Minimum UDP header is 8 bytes.");
    }
    return new UdpHeader(buffer.getShort() & 0xFFFF, buffer.getShort() & 0xFFFF,
        buffer.getShort() & 0xFFFF, buffer.getShort());
  }

  public static byte[] buildPacket(Ip4Header ip, UdpHeader udpHeader, byte[] payload) {
    // UDP length: 8-byte header plus payload
    int udpLen = 8;
    if (payload != null) {
      udpLen += payload.length;
    }
    int srcPort = udpHeader.getSourcePort(), destPort = udpHeader.getDestinationPort();
    Ip4Header newIp = IpPacketFactory.copyIp4Header(ip);
    int srcAddr = ip.getSourceIP(), destAddr = ip.getDestinationIP();
    newIp.setMayFragment(false);
    newIp.setDestinationIP(srcAddr);
    newIp.setSourceIP(destAddr);
    newIp.setIdentification(PacketUtil.getPacketId());
    // A 20-byte IP header with a 12-byte payload gives udpLen 20 and totalLen 40; a null payload
    // gives a bare 8-byte UDP header.
    int totalLen = newIp.getIPHeaderLength() + udpLen;
    newIp.setTotalLength(totalLen);
    byte[] packet = new byte[totalLen];
    byte[] ipHeader = IpPacketFactory.createIp4HeaderBytes(newIp);
    // The IPv4 checksum field at bytes 10 and 11 must be zero while the checksum is computed over
    // the header.
    ipHeader[10] = 0;
    ipHeader[11] = 0;
    System.arraycopy(PacketUtil.calculateChecksum(ipHeader, 0, ipHeader.length), 0, ipHeader, 10, 2);
    int idx = 0;
    System.arraycopy(ipHeader, 0, packet, idx, ipHeader.length);
    idx += ipHeader.length;
    // Each 16-bit field is written through this 4-byte scratch array, and only its last two bytes
    // are copied into the packet.
    byte[] tmp = new byte[4];
    PacketUtil.writeIntToBytes(destPort, tmp, 0);
    System.arraycopy(tmp, 2, packet, idx, 2);
    idx += 2;
    PacketUtil.writeIntToBytes(srcPort, tmp, 0);
    System.arraycopy(tmp, 2, packet, idx, 2);
    idx += 2;
    PacketUtil.writeIntToBytes(udpLen, tmp, 0);
    System.arraycopy(tmp, 2, packet, idx, 2);
    idx += 2;
    // A zero UDP checksum means no checksum is carried, which IPv4 permits.
    PacketUtil.writeIntToBytes(0, tmp, 0);
    System.arraycopy(tmp, 2, packet, idx, 2);
    idx += 2;
    if (payload != null) {
      System.arraycopy(payload, 0, packet, idx, payload.length);
    }
    return packet;
  }

}
