package telleRa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DelayPatternTest {

    static void setUp(int mode, int min, int max, int period) {
        DelayPattern.enabled = true;
        DelayPattern.mode = mode;
        DelayPattern.minDelay = min;
        DelayPattern.maxDelay = max;
        DelayPattern.period = period;
        DelayPattern.step = -2;
        DelayPattern.boundaryAction = 0;
        DelayPattern.tick = 0;
        ConnectionRegistry.deadlineEnabled = false;
        DelayPattern.configure();
    }

    static int next() {
        DelayPattern.applyDelay(new ReportWriter());
        return ConnectionRegistry.pendingDelay;
    }

    @Test
    public void risingDelayRestartsAtTheMinimum() {
        setUp(2, 1, 5, 1);
        assertEquals(3, next());
        assertEquals(5, next());
        assertEquals(1, next());
    }

    @Test
    public void pulsesReachTheMaximumEveryPeriodPlusOneCalls() {
        setUp(4, 1, 5, 3);
        int[] expected = {1, 1, 5, 1, 1, 1, 5};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], next());
        }
    }

    @Test
    public void intervalPastTheDeadlineGetsNoDelay() {
        setUp(7, 50, 60, 1);
        ConnectionRegistry.deadlineEnabled = true;
        ConnectionRegistry.deadlineMillis = 100;
        ReportWriter interval = new ReportWriter();
        interval.startMillis -= 1000;
        DelayPattern.applyDelay(interval);
        assertEquals(0, ConnectionRegistry.pendingDelay);
        assertEquals(50, DelayPattern.lastDelay);
        ConnectionRegistry.deadlineEnabled = false;
    }
}
