package telleRa;

/**
 * Package-private chunk progress. position starts at 0 and the other fields at Java defaults.
 */
public class ChunkState extends IntPair2 {
	long timestamp;
	byte[] chunk;
	boolean complete;
	boolean closed;
	boolean aborted;
	boolean retry;
	boolean ready;
	long offset;
	byte[] buffer;
	int position = 0;
}
