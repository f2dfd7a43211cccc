import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in JMS host: an ActiveMQ broker without persistence that listens on the given URL
 * (default tcp://127.0.0.1:61616) until the process ends.
 */
public class JmsBroker {
	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://127.0.0.1:61616");
		broker.start();
		broker.waitUntilStopped();
	}
}
