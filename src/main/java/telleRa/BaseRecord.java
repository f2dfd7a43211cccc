package telleRa;

/**
 * Base of the media configuration records (ConfigRecord).
 */
public class BaseRecord {
}
