package telleRa;

/**
 * A connection event that a session reports (PetLogger.report): type 1 a failure, 2 a slow
 * connect, with its code, the milliseconds it took and who the session is.
 */
public class ConnectionState {
	public int type;
	public int code;
	public int elapsed;
	public String message;
	public String info;
}
