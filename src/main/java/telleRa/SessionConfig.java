package telleRa;

/**
 * Run-wide session settings: when jSessionIdUsed is set, a JSESSIONID cookie a response sets is
 * also kept as the variable JSessionID.
 */
public class SessionConfig {
	public static boolean jSessionIdUsed = false;
}
