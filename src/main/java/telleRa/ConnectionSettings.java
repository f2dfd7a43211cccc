package telleRa;

/**
 * A variable that a response's regex rule fills: its name and whether it is stored once or under
 * its occurrence index too.
 */
public class ConnectionSettings {
	public String userName;
	public boolean enabled;
}
