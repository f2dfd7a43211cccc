package telleRa;

/**
 * A group of HTTP requests that the templater puts together by time (browser concurrency): the
 * group key (the request's groupIndex, or a ",a,b," list once merged) and the time span its
 * requests cover.
 */
public class TimeGroup {
	public String key;
	public long minTime;
	public long maxTime;
}
