/*
 * Wraps a random java.util.UUID, fixed at construction; toString gives its text.
 */
package dalveza.esp.util;

/**
 * A random id.
 */
public class UUID
{
	private final String id = java.util.UUID.randomUUID().toString();

	@Override
	public String toString() {
		return id;
	}
}
