/*
 * Defines a contract that turns an encrypted string back into text, and lets any checked exception
 * escape.
 */
package com.jalrilin.infinity.transfer;

public interface Decryptor
{
	public String decrypt(String encrypted)
			throws Exception;
}
