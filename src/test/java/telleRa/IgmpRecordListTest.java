package telleRa;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class IgmpRecordListTest {

    @Test
    public void recordsAreWrittenInOrderWithDefaultAuxiliaryData() {
        IgmpRecordList list = new IgmpRecordList();
        byte[] group = {(byte) 239, 1, 2, 3};
        byte[] sources = {10, 0, 0, 1, 10, 0, 0, 2};
        list.addEntry((byte) 5, null, group, null, sources);
        list.addEntry((byte) 4, new byte[] {0, 0}, group, new byte[] {7}, null);
        assertArrayEquals(new byte[] {5, 8, (byte) 239, 1, 2, 3, -1, -1, -1, -1, 10, 0, 0, 1, 10, 0, 0, 2,
                4, 0, (byte) 239, 1, 2, 3, 0, 0, 7}, list.externalize(true));
    }

    @Test
    public void withoutHeaderOnlyTheFirstRecordsDataIsGiven() {
        IgmpRecordList list = new IgmpRecordList();
        list.addEntry((byte) 2, new byte[] {1, 2}, new byte[4], null, null);
        list.addEntry((byte) 1, new byte[] {3}, new byte[4], null, null);
        assertArrayEquals(new byte[] {1, 2}, list.externalize(false));
    }
}
