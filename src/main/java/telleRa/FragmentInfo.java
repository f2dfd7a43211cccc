/*
 * Plain holder; the constructor marks it unset with a null tag and index -1.
 */
package telleRa;

public class FragmentInfo {
    public String tag;
    public String range;
    public long offset;
    public int index;

    public FragmentInfo() {
        this.tag = null;
        this.index = -1;
    }
}
