package telleRa;

/**
 * A packet handed to a session to build the bytes it sends (PortConnection._getBytesToSend).
 */
public class Packet {
}
