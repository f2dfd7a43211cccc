package telleRa;

public class AppLauncher {
    /**
     * Runs one fixed task by name, calling prepare before run.
     */
    public static void main(String[] args) {
        TaskRunner runner = new TaskRunner("oneHttp_2016_05_18_10_38_42", false);
        runner.prepare();
        runner.run();
    }
}
