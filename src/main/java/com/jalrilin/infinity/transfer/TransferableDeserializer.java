/*
 * Turns input text into a Transferable of type T, and may throw any Throwable when it fails.
 */
package com.jalrilin.infinity.transfer;

public interface TransferableDeserializer<T extends Transferable>
{
	public T read(String inputText)
				throws Throwable;
}

// End of File
