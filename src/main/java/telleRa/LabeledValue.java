/*
 * Pairs a mutable string label with a long value.
 */
package telleRa;

public class LabeledValue {
    public String label;
    public long value;
}
