package telleRa;

/**
 * One slot of UserSettings.slots; nothing in the code reads a slot's contents.
 */
public class UserSlot {
}
