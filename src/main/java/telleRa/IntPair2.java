package telleRa;

/**
 * Base of the chunk and packet buffer holders (ChunkState, PacketBuffer2) and the value of a
 * ChainNode.
 */
public class IntPair2 {
}
