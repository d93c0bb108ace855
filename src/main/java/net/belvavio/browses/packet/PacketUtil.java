package net.belvavio.browses.packet;

public class PacketUtil {

  private static int packetId = 0;

  /** Identification for the next IPv4 packet written to the tunnel (16 bits, wraps around). */
  public static synchronized int getPacketId() {
    // The first id is 1, and after 65535 it wraps to 0; synchronized keeps two threads from
    // getting the same id.
    packetId = (packetId + 1) & 0xFFFF;
    return packetId;
  }

  /**
   * Internet checksum (RFC 1071) of length bytes of data from offset: the ones' complement of
   * the ones' complement sum of the big-endian 16-bit words, an odd last byte padded with zero.
   * Returns the two checksum bytes, high byte first.
   */
  public static byte[] calculateChecksum(byte[] data, int offset, int length) {
    int end = offset + length;
    long sum = 0;
    for (int i = offset; i < end; i += 2) {
      int high = data[i] & 0xFF;
      int low = i + 1 < end ? data[i + 1] & 0xFF : 0;
      sum += (high << 8) | low;
    }
    // Folds carries back into the low 16 bits, for example 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
    while ((sum >> 16) != 0) {
      sum = (sum & 0xFFFF) + (sum >> 16);
    }
    int checksum = (int) ~sum & 0xFFFF;
    return new byte[] {(byte) (checksum >> 8), (byte) checksum};
  }

  /** Writes value as 4 big-endian bytes into buffer from offset. */
  public static void writeIntToBytes(int value, byte[] buffer, int offset) {
    buffer[offset] = (byte) (value >>> 24);
    buffer[offset + 1] = (byte) (value >>> 16);
    buffer[offset + 2] = (byte) (value >>> 8);
    buffer[offset + 3] = (byte) value;
  }

}
