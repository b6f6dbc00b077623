/*
 * Orders strings ignoring case; Attributes.sort uses it for keys.
 */
package com.jalrilin.infinity;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator<String>
{

	@Override
	public int compare(String lhs, String rhs)
	{		
		return lhs.compareToIgnoreCase(rhs);
	}

}
