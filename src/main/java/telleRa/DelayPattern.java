package telleRa;

import java.util.Random;

/**
 * All state is static, so one delay pattern is shared by every caller in the process.
 */
public class DelayPattern {
	public static boolean enabled = true;
	public static int mode = 0;
	public static int boundaryAction = 0;
	public static int minDelay = 1;
	public static int step = -2;
	public static int maxDelay = 10;
	public static int period = 5;
	public static int phase = 0;
	public static int seed = 0;
	public static int amplitude = 0;
	public static double frequency = 0;
	public static Random random = null;
	public static int burstCount = 0;
	public static int burstIndex = 0;
	public static int burstInterval = Integer.MAX_VALUE;
	public static int spikeInterval = Integer.MAX_VALUE;
	public static int steadyInterval = Integer.MAX_VALUE;
	public static int tick = 0;
	public static int lastDelay = 0;

	/**
	 * Initialize the delay pattern state based on configured values
	 */
	public static void configure() {
		ConnectionRegistry.pendingDelay = minDelay;
		lastDelay = ConnectionRegistry.pendingDelay;
		// Mode 2 reverses the step direction, so the default -2 becomes 2.
		if (mode == 2) {
			step = 0 - step;
		} else if (mode == 3 || mode == 5 || mode == 6) {
			// Amplitude is the delay range, e.g. 10 - 1 = 9. Frequency is (pi/2)/period, so |sin|
			// peaks when tick is an odd multiple of period.
			amplitude = maxDelay - minDelay;
			// a quarter sine wave (pi / 2) per period
			frequency = 1 / (double) period * 1.5707963267948966;
			if (mode == 3) {
				// -1 turns off all burst handling in stepSine.
				phase = -1;
			} else if (mode == 6) {
				if (phase == 0) {
					random = new Random(
							(maxDelay + minDelay) * (maxDelay - minDelay) * period + seed);
					// The first burst lands at a tick in [2*period, 4*period), e.g. 10 to 19 for
					// period 5.
					burstInterval = 2 * period;
					burstCount = random.nextInt(burstInterval) + burstInterval;
				} else if (phase == 1) {
					burstInterval = 2 * period;
				} else if (phase == 2) {
					spikeInterval = 4 * period;
				} else if (phase == 3) {
					steadyInterval = 8 * period;
				}
			} else if (mode == 5) {
				// randomizeDelay calls nextInt(amplitude), which throws unless maxDelay is above
				// minDelay.
				random = new Random((maxDelay + minDelay) * (maxDelay - minDelay) * period);
			}
		}
	}

	/**
	 * Apply the configured delay pattern and sleep for the resulting delay
	 */
	public static void applyDelay(ReportWriter record) {
		// Start from the pattern's own last value, not from a delay the previous call reduced.
		ConnectionRegistry.pendingDelay = lastDelay;
		switch (mode) {
			case 1: case 2:
				stepOscillate();
				break;
			case 3: case 6:
				stepSine();
				break;
			case 4:
				stepPulse();
				break;
			case 5:
				randomizeDelay();
				break;
			case 7:
				resetDelay();
				break;
		}
		// Saved before the reductions below, so they never feed back into the pattern.
		lastDelay = ConnectionRegistry.pendingDelay;
		if (!enabled) {
			// Subtracts computeRemaining from the delay: 10 and 4 give 6, and a remaining of 10 or
			// more gives 0.
			long remaining = record.computeRemaining();
			if (remaining < ConnectionRegistry.pendingDelay) {
				ConnectionRegistry.pendingDelay = (int) (ConnectionRegistry.pendingDelay - remaining);
			} else {
				ConnectionRegistry.pendingDelay = 0;
			}
		}
		if (ConnectionRegistry.deadlineEnabled) {
			clampToDeadline(record);
		}
		if (ConnectionRegistry.pendingDelay != 0) {
			ConnectionRegistry.sleepFor(ConnectionRegistry.pendingDelay);
		}
	}

	/**
	 * Ensure the pending delay does not exceed the configured deadline
	 */
	public static void clampToDeadline(ReportWriter record) {
		// Keeps remaining plus delay within deadlineMillis: a deadline of 100 and a remaining of
		// 80 cap the delay at 20.
		if (ConnectionRegistry.pendingDelay != 0) {
			long remaining = record.computeRemaining();
			if (remaining >= (long) ConnectionRegistry.deadlineMillis) {
				ConnectionRegistry.pendingDelay = 0;
			} else {
				int limit = (int) (ConnectionRegistry.deadlineMillis - remaining);
				if (ConnectionRegistry.pendingDelay > limit) {
					ConnectionRegistry.pendingDelay = limit;
				}
			}
		}
	}

	/**
	 * Advance the pending delay by the step every period ticks, handling the bounds
	 */
	public static void stepOscillate() {
		tick++;
		if (tick == period) {
			ConnectionRegistry.pendingDelay += step;
			if (((step > 0) && (ConnectionRegistry.pendingDelay > maxDelay))
					|| ((step < 0) && (ConnectionRegistry.pendingDelay < maxDelay))) {
				if (boundaryAction == 0) {
					ConnectionRegistry.pendingDelay = minDelay;
				} else if (boundaryAction == 1) {
					ConnectionRegistry.pendingDelay = maxDelay;
				} else {
					// Undoing the step, reversing it and swapping the bounds sends the delay back
					// the other way from the next period.
					ConnectionRegistry.pendingDelay -= step;
					step = 0 - step;
					int tmp = minDelay;
					minDelay = maxDelay;
					maxDelay = tmp;
				}
			}
			tick = 0;
		}
	}

	/**
	 * Apply sinusoidal delay progression, including burst phases
	 */
	public static void stepSine() {
		tick++;
		if (phase >= 0) {
			// burstCount is compared with the absolute tick, which is never reset here. With
			// period 5, later bursts fall in 30-39, then 50-59, about every 4 periods.
			if ((phase == 0) && (tick == burstCount)) {
				// During a burst, seed is used as the delay value itself and the sine step is
				// skipped.
				ConnectionRegistry.pendingDelay = seed;
				burstIndex += 4;
				burstCount = random.nextInt(burstInterval) + burstInterval
						+ (burstIndex * period);
				return;
			} else if (((phase == 1) && ((tick % burstInterval) == 0))
					|| ((phase == 2) && ((tick % spikeInterval) == 0))
					|| ((phase == 3) & ((tick % steadyInterval) == 0))) {
				ConnectionRegistry.pendingDelay = seed;
				return;
			}
		}
		// Example: minDelay 1, amplitude 9, period 5. Tick 5 gives 1 + 9 = 10, and tick 10 gives
		// 1.
		double sineMagnitude = amplitude * Math.abs(Math.sin(frequency * tick));
		ConnectionRegistry.pendingDelay = minDelay + (int) Math.round(sineMagnitude);
	}

	/**
	 * Handle pulse scheduling with occasional spikes to max delay
	 */
	public static void stepPulse() {
		tick++;
		if (tick == period) {
			ConnectionRegistry.pendingDelay = maxDelay;
			// -1 makes the next call restart the count at 0. After the first spike at tick period,
			// spikes repeat every period + 1 calls.
			tick = -1;
		} else if (ConnectionRegistry.pendingDelay != minDelay) {
			ConnectionRegistry.pendingDelay = minDelay;
		}
	}

	/**
	 * Choose a random delay within the configured envelope
	 */
	public static void randomizeDelay() {
		tick++;
		if (tick == period) {
			// The result lies in [minDelay, maxDelay) and changes once every period calls.
			ConnectionRegistry.pendingDelay = random.nextInt(amplitude) + minDelay;
			tick = 0;
		}
	}

	/**
	 * Reset the delay to the minimum configured value
	 */
	public static void resetDelay() {
		ConnectionRegistry.pendingDelay = minDelay;
	}
}
