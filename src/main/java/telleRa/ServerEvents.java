package telleRa;

/**
 * Events of the users that listen instead of connecting (PortConnection.listenPlain/listenSsl).
 * onListening is called once a user's listen attempt is over: its socket is bound and waiting
 * for the peer, or the bind failed.
 */
public class ServerEvents {

	/** the users whose listen attempt is over */
	static int listenedCount = 0;

	public static synchronized void onListening() {
		listenedCount++;
		if (PetLogger.logger.isInfoEnabled())
			PetLogger.logInfo("ServerEvents", "listen attempts over: " + listenedCount);
	}
}
