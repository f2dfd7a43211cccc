package telleRa;

/**
 * The client that a scenario runs through (TestConfig.client).
 */
public abstract class AbstractTelleRa {
}
