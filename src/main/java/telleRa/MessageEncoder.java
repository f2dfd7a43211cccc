package telleRa;

/**
 * Run-wide time limit of the task: when totalTime is set (above 0), the loop count of a scenario
 * is capped at minValue.
 */
public class MessageEncoder {
	public static long totalTime = 0;
	public static int minValue = 0;
}
