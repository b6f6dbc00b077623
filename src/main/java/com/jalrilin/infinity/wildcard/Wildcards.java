package com.jalrilin.infinity.wildcard;

import java.util.regex.Pattern;

public abstract class Wildcards
{
	private static String	NON_WORD_CHARACTER						= "\\W";
	
	/**
	 * This is .? rather than a single dot, so ? also matches no character.
	 */
	private static String	REGEX_ANYTHING_ONCE					= ".?";
	private static String	REGEX_ANYTHING_ONCE_OR_MORE		= ".+";
	private static String	REGEX_ANYTHING_ZERO_OR_MORE		= ".*";
	
	public static String	WILDCARD_ANYTHING_ONCE				= "?";
	public static String	WILDCARD_ANYTHING_ZERO_OR_MORE	= "*";
	
	/**
	 * Turns a wildcard filter into a regex. A ? matches at most one character, a * matches any
	 * run, and other non-word characters are escaped. For example, "a.b*" becomes "a\.b.*". A null
	 * filter throws.
	 */
	public static String convertToRegex(String filter)
	{
		// Always trim input filter
		filter = filter.trim();
		
		// Return REGEX equivalent of ANYTHING if the filter is empty or
		// is actually * or ?
		if(filter.equals("")
			||
			filter.equals(WILDCARD_ANYTHING_ONCE)
			||
			filter.equals(WILDCARD_ANYTHING_ZERO_OR_MORE))
		{
			// This needs at least one character, so it will not match an empty string.
			return REGEX_ANYTHING_ONCE_OR_MORE;
		}
		
		// Use a string builder to assemble the regex string
		StringBuilder stringBuilder = new StringBuilder();
		
		// Analyse every character of the filter
		for(int i = 0;i < filter.length();i++)
		{
			// Get the current character
			String currentCharacter = filter.substring( i , i + 1 );
			
			// Convert this character in the REGEX string 
			
			if(Pattern.matches(NON_WORD_CHARACTER, currentCharacter))
			{				
				// If we're checking a non word character then pick
				// the correct REGEX string
				if(currentCharacter.equals( WILDCARD_ANYTHING_ONCE ))
				{
					stringBuilder.append( REGEX_ANYTHING_ONCE );
				} 
				else if(currentCharacter.equals( WILDCARD_ANYTHING_ZERO_OR_MORE ))
				{
					stringBuilder.append( REGEX_ANYTHING_ZERO_OR_MORE );
				}
				else
				{
					// Otherwise just append the character with escape character
					stringBuilder.append( "\\" + currentCharacter );
				}
			}
			else
			{
				// Just append the character otherwise
				stringBuilder.append( currentCharacter );
			}
		}
		
		// Return the generated REGEX string
		return stringBuilder.toString();
	}
}

// End of File
