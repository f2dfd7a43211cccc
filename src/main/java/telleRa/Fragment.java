/*
 * Holds a text fragment with a float score and a count that starts at one.
 */
package telleRa;

public class Fragment {

	float score;

	int count = 1;

	String text;
}
