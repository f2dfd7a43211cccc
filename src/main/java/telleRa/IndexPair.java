/*
 * Mutable pair of an index and a count; index starts at -1 and count at 0.
 */
package telleRa;

public class IndexPair {
	public int index;
	public int count;
	public IndexPair() {
		super();
		index = -1;
	}
}
