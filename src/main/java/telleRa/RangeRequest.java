package telleRa;

/**
 * Run-wide switch of the HTTP templater: while failFast is off, the first response of a scenario
 * (the main page) is marked for verbose checking.
 */
public class RangeRequest {
	public static boolean failFast = false;
}
