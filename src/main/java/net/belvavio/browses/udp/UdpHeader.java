package net.belvavio.browses.udp;

/** UDP header (RFC 768): ports, length of header and data, checksum (0 when not computed). */
public class UdpHeader {

  private final int sourcePort;
  private final int destinationPort;
  /**
   * Counts the 8-byte header as well, so the data length is length - 8.
   */
  private final int length;
  private final int checksum;

  public UdpHeader(int sourcePort, int destinationPort, int length, int checksum) {
    this.sourcePort = sourcePort;
    this.destinationPort = destinationPort;
    this.length = length;
    this.checksum = checksum;
  }

  public int getSourcePort() {
    return sourcePort;
  }

  public int getDestinationPort() {
    return destinationPort;
  }

}
