package telleRa;

/**
 * Limits a transfer to a rate in bytes per second. The caller keeps the state: [0] the bytes so
 * far, [1] the System.nanoTime at which the transfer started.
 */
public class RateLimiter {

    /**
     * Counts len bytes and sleeps until the bytes so far are due at the rate. A null state or a
     * rate of 0 or less does not limit.
     */
    public static void doLimit(int len, long[] state, long rate) {
        if (state == null || rate <= 0) {
            return;
        }
        state[0] += len;
        long dueNanos = state[1] + state[0] * 1000L / rate * 1000000L;
        long waitMillis = (dueNanos - System.nanoTime()) / 1000000L;
        if (waitMillis > 0) {
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
