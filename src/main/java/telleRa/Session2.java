package telleRa;

/**
 * A named log session of LogWriter.
 */
public class Session2 {
}
