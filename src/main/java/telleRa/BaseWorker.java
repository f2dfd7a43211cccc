package telleRa;

import java.io.FileInputStream;

/**
 * Base of a worker that reads a result log as a stream on its own thread: input is the open log,
 * position the bytes read so far out of fileLength, and finished, once set, stops the reading.
 */
public abstract class BaseWorker implements Runnable {
	protected FileInputStream input = null;
	protected long fileLength = 0;
	protected long position = 0;
	protected volatile boolean finished = false;
}
