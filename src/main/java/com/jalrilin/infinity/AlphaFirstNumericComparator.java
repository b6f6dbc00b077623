/*
 * Orders strings so that those with the same text before their first digit compare that digit run
 * by numeric value. Both sides can be lowercased first. All other pairs use plain text order.
 */
package com.jalrilin.infinity;

import java.math.BigInteger;
import java.util.Comparator;

public class AlphaFirstNumericComparator implements Comparator<String>
{
	private boolean caseSensitive;
	
	public AlphaFirstNumericComparator(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}
	
	@Override
	public int compare(String lhs,String rhs)
	{
		if(!caseSensitive)
		{
			lhs = lhs.toLowerCase();
			rhs = rhs.toLowerCase();
		}
		
		int lhsDigitIndex = digitIndex(lhs);
		int rhsDigitIndex = digitIndex(rhs);
		
		// Numbers are compared only when both first digits sit at the same index. "a1" and "ab1"
		// have indexes 1 and 2, so they compare as plain text.
		if(lhsDigitIndex != rhsDigitIndex || lhsDigitIndex < 0)
		{
			return lhs.compareTo(rhs);
		}
		
		int lhsLowerComapre = lhs.substring(0,lhsDigitIndex).compareTo(rhs.substring(0,rhsDigitIndex));
		
		if(lhsLowerComapre != 0)
		{
			return lhsLowerComapre;
		}
		
		int lhsNonDigitIndex = nonDigitIndex(lhs.substring(lhsDigitIndex));
		int rhsNonDigitIndex = nonDigitIndex(rhs.substring(rhsDigitIndex));
		
		// BigInteger holds a digit run of any length.
		BigInteger lhsInt = new BigInteger(lhs.substring(lhsDigitIndex,lhsNonDigitIndex + lhsDigitIndex));
		BigInteger rhsInt = new BigInteger(rhs.substring(rhsDigitIndex, rhsNonDigitIndex + rhsDigitIndex));
		
		// For "item10" and "item9" the prefixes match and 10 exceeds 9, giving 1, where plain text
		// order would put "item10" first. Equal numbers, as in "x01" and "x1", defer to
		// whole-string order.
		if(lhsInt.compareTo(rhsInt) < 0)
		{
			return -1;
		}
		else if(lhsInt.compareTo(rhsInt) > 0)
		{
			return 1;
		}
		else
		{
			return lhs.compareTo(rhs);
		}
	}
	
	private int digitIndex(String inString)
	{
		for(int i = 0; i < inString.length(); i++)
		{
			if(Character.isDigit(inString.charAt(i)))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	private int nonDigitIndex(String inString)
	{
		for(int i = 0; i < inString.length(); i++)
		{
			if(!Character.isDigit(inString.charAt(i)))
			{
				return i;
			}
		}
		
		return inString.length();
	}

}
