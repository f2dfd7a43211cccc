package telleRa;

/**
 * The message of a channel that a request is built for (NetUtil.substituteRequestBytes).
 */
public class ChannelMessage {
}
