package telleRa;

/**
 * The lock object of one media agent socket: MediaAgentConnection synchronizes its sends on it.
 */
public class FlagHolder {
}
