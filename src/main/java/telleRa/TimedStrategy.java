package telleRa;

/**
 * The strategy of an HTTP or browser scenario that runs until an end time; it counts as the
 * default StatsCounter does.
 */
public class TimedStrategy extends StatsCounter {
}
