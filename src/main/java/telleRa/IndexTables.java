package telleRa;

/**
 * The scenario's index tables. No caller reads a member of it yet.
 */
public class IndexTables {
}
