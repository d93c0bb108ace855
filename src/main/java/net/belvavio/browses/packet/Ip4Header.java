package net.belvavio.browses.packet;

/**
 * IPv4 header (RFC 791) of a packet read from or written to the tunnel. Read with
 * IpPacketFactory.createIp4Header, copied with copyIp4Header, written with createIp4HeaderBytes.
 */
public class Ip4Header {

  /**
   * Always 4 for a header read by createIp4Header; it is written back in the high nibble of the
   * first byte.
   */
  int ipVersion;
  /** Header length in 32-bit words (5 without options). */
  int internetHeaderLength;
  int typeOfService;
  /**
   * Length of the whole packet in bytes, header and data; it is written as 16 bits, so only
   * 0..65535 survive.
   */
  int totalLength;
  int identification;
  /** Flags (reserved, don't fragment 0x4000, more fragments 0x2000) and fragment offset. */
  int flagsAndFragmentOffset;
  int timeToLive;
  int protocol;
  int headerChecksum;
  int sourceIP;
  int destinationIP;
  byte[] options;

  Ip4Header() {
  }

  public int getProtocol() {
    return protocol;
  }

  public int getSourceIP() {
    return sourceIP;
  }

  public void setSourceIP(int sourceIP) {
    this.sourceIP = sourceIP;
  }

  public int getDestinationIP() {
    return destinationIP;
  }

  public void setDestinationIP(int destinationIP) {
    this.destinationIP = destinationIP;
  }

  /** Clears (true) or sets (false) the don't-fragment flag. */
  public void setMayFragment(boolean mayFragment) {
    if (mayFragment) {
      flagsAndFragmentOffset &= ~0x4000;
    } else {
      flagsAndFragmentOffset |= 0x4000;
    }
  }

  public void setIdentification(int identification) {
    this.identification = identification;
  }

  /** Header length in bytes, options included. */
  public int getIPHeaderLength() {
    // For example, 5 words give the 20-byte minimum, and 15, the most the 4-bit field holds, give
    // 60.
    return internetHeaderLength * 4;
  }

  public void setTotalLength(int totalLength) {
    this.totalLength = totalLength;
  }

}
