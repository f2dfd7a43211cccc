package telleRa;

public class ChainNode {
	IntPair2 value;
	ChainNode next;
}
