package telleRa;

/**
 * Socket timeouts of the sessions. readTimeout (ms) bounds the wait for each further piece of a
 * reply once its first byte came (PortConnection.getResponse); the task sets it.
 */
public class Timeouts {

	public static int readTimeout = 10000;
}
