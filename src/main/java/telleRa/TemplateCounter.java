package telleRa;

/**
 * Number of request templates built for the current scenario; the template of request n is at
 * index n - 1 of the scenario's labels.
 */
public class TemplateCounter {

    public static long requestCount = 0;
}
