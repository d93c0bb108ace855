package net.belvavio.browses.packet.transport.exception;

/** A packet read from the tunnel is too short or not of the kind its parser reads. */
public class PacketParseException extends Exception {

  /**
   * Checked, so every caller must handle a packet that cannot be read.
   */
  public PacketParseException(String message) {
    super(message);
  }

}
