package com.jalrilin.infinity.transfer;

public interface Encryptor
{
	/**
	 * Unlike decrypt, this declares no checked exception, so callers need no try block.
	 */
	public String encrypt(String decrypted);
}

// End of File
