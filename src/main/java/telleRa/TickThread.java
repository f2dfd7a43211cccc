/*
 * Refreshes lastTickNanos from System.nanoTime about every intervalMillis milliseconds in an
 * endless loop. Readers of the volatile field see a time at most about one interval old.
 */
package telleRa;

/**
 * 用来保存当前时间
 * 还有换算时间间隔的interval参数
 * 是基于50毫秒的
 */
public class TickThread extends Thread {

  public static volatile long lastTickNanos;
  public static int intervalMillis = 50; // 50ms for each tick

  @Override
  public void run() {
    Thread.currentThread().setPriority(6);
    lastTickNanos = System.nanoTime();

    while (true) {
      lastTickNanos = System.nanoTime();
      try {
        Thread.sleep((long)intervalMillis);
      } catch (Exception ignored) {
        ;
      }
    }
  }
}
