/*
 * Declares one operation that reduces a byte block to an int.
 */
package unnamed;

public interface ByteDigester {
	int digest(byte[] blockBuffer);
}
