/*
 * Converts IPv4 headers between wire bytes and Ip4Header objects: createIp4Header parses a
 * ByteBuffer, createIp4HeaderBytes writes the fields back, and copyIp4Header duplicates a header.
 * The parser checks the version and the header length before reading any field. The writer emits
 * the fields as they stand, so a header whose addresses or lengths were changed still carries its
 * old checksum until a new one is set.
 */
package net.belvavio.browses.packet;

import java.nio.ByteBuffer;

import net.belvavio.browses.packet.transport.exception.PacketParseException;

public class IpPacketFactory {

  /** A copy of ip that can be changed without changing ip. */
  public static Ip4Header copyIp4Header(Ip4Header ip) {
    Ip4Header copy = new Ip4Header();
    copy.ipVersion = ip.ipVersion;
    copy.internetHeaderLength = ip.internetHeaderLength;
    copy.typeOfService = ip.typeOfService;
    copy.totalLength = ip.totalLength;
    copy.identification = ip.identification;
    copy.flagsAndFragmentOffset = ip.flagsAndFragmentOffset;
    copy.timeToLive = ip.timeToLive;
    copy.protocol = ip.protocol;
    copy.headerChecksum = ip.headerChecksum;
    copy.sourceIP = ip.sourceIP;
    copy.destinationIP = ip.destinationIP;
    // The options array is cloned rather than shared, so editing the copy's options leaves ip
    // untouched; the other fields are primitives and copy by value.
    copy.options = ip.options.clone();
    return copy;
  }

  /**
   * Reads the IPv4 header at the buffer's position, options included, and leaves the position
   * on the first byte after it.
   */
  public static Ip4Header createIp4Header(ByteBuffer buffer) throws PacketParseException {
    // Input shorter than the fixed 20-byte part fails before anything is read, so on this path the
    // buffer position is unchanged.
    if (buffer.remaining() < 20) {
      throw new PacketParseException("Minimum IPv4 header is 20 bytes.");
    }
    // The first byte packs the version in the high nibble and the header length in 32-bit words in
    // the low nibble; 0x45 gives version 4 and 5 words, which is 20 bytes.
    int versionAndLength = buffer.get() & 0xFF;
    Ip4Header ip = new Ip4Header();
    ip.ipVersion = versionAndLength >> 4;
    if (ip.ipVersion != 4) {
      throw new PacketParseException("Not an IPv4 packet: version " + ip.ipVersion);
    }
    ip.internetHeaderLength = versionAndLength & 0x0F;
    // Example: a length of 6 words gives 24 bytes and 4 option bytes; any length under 5 words
    // goes negative and is rejected below.
    int optionLength = ip.getIPHeaderLength() - 20;
    // The check uses 19 rather than 20 because the first byte is already consumed; when this check
    // or the version check fails, the position has moved one byte.
    if (optionLength < 0 || buffer.remaining() < 19 + optionLength) {
      throw new PacketParseException("Bad IPv4 header length: " + ip.getIPHeaderLength());
    }
    ip.typeOfService = buffer.get() & 0xFF;
    // Masking keeps the 16-bit and 8-bit fields unsigned, so a total length of 0xFFFF reads as
    // 65535 rather than -1; the addresses stay signed ints that hold the raw 32 bits.
    ip.totalLength = buffer.getShort() & 0xFFFF;
    ip.identification = buffer.getShort() & 0xFFFF;
    ip.flagsAndFragmentOffset = buffer.getShort() & 0xFFFF;
    ip.timeToLive = buffer.get() & 0xFF;
    ip.protocol = buffer.get() & 0xFF;
    ip.headerChecksum = buffer.getShort() & 0xFFFF;
    ip.sourceIP = buffer.getInt();
    ip.destinationIP = buffer.getInt();
    ip.options = new byte[optionLength];
    buffer.get(ip.options);
    return ip;
  }

  /** The header as it goes on the wire (big-endian), with the checksum it holds. */
  public static byte[] createIp4HeaderBytes(Ip4Header ip) {
    // The buffer is sized from the header length, so options must hold exactly that length minus
    // 20 bytes: more overflows the buffer, and fewer leaves trailing zero bytes.
    ByteBuffer buffer = ByteBuffer.allocate(ip.getIPHeaderLength());
    // The narrowing casts on this and the following lines keep only the low 8 or 16 bits of each
    // field.
    buffer.put((byte) (ip.ipVersion << 4 | ip.internetHeaderLength));
    buffer.put((byte) ip.typeOfService);
    buffer.putShort((short) ip.totalLength);
    buffer.putShort((short) ip.identification);
    buffer.putShort((short) ip.flagsAndFragmentOffset);
    buffer.put((byte) ip.timeToLive);
    buffer.put((byte) ip.protocol);
    buffer.putShort((short) ip.headerChecksum);
    buffer.putInt(ip.sourceIP);
    buffer.putInt(ip.destinationIP);
    buffer.put(ip.options);
    // The heap buffer is exactly the header size, so its backing array is the whole header with no
    // spare bytes.
    return buffer.array();
  }

}
