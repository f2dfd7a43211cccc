package telleRa;

/**
 * The client of a scenario that has none: the templater clears it.
 */
public class NullTelleRa extends AbstractTelleRa {
}
