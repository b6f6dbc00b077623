/*
 * Stores string-keyed values with an ordered chain of parent stores that lookups fall back on.
 * has, contains and getValue check the own map first, then each parent in the order added,
 * recursing through their parents. A separate key list records own keys plus each parent's keys as
 * of when it was attached; it drives getSize, getKeys, toString and sameAs.
 */
package com.jalrilin.infinity;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Attributes<T> implements Transferable
{
	private static final long serialVersionUID = 1L;

	private ArrayList<Attributes<T>> parents;
	/**
	 * Declared as HashMap but built as a LinkedHashMap, so copy iterates own entries in insertion
	 * order.
	 */
	private HashMap<String,T> map;
	private ArrayList<String> keys;
	
	public Attributes()
	{
		this.parents = new ArrayList<Attributes<T>>();
		this.map = new LinkedHashMap<String,T>();
		this.keys = new ArrayList<String>();
	}
	
	/**
	 * Only the keys the parent lists at this moment are merged. Keys added to the parent later are
	 * still resolved by getValue but do not appear in this list.
	 */
	public void addParent(Attributes<T> parent)
	{
		this.parents.add(parent);
		
		for(String key : parent.getKeys())
		{
			if(!keys.contains(key))
			{
				keys.add(key);
			}
		}
	}
	
	/**
	 * The parent is removed before its keys are checked, so each of its keys is dropped unless
	 * this store holds it or a remaining parent lists it.
	 */
	public void removeParent(Attributes<T> parent)
	{
		this.parents.remove(parent);
		
		for(String key : parent.getKeys())
		{
			removeKey(key,true);
		}
	}
	
	/**
	 * With ignoreMissing false the own map is not consulted, so remove keeps the key listed only
	 * when some parent still lists it.
	 */
	private void removeKey(String key,boolean ignoreMissing)
	{
		boolean foundKey = (ignoreMissing && map.containsKey(key));
		
		if(!foundKey)
		{
			for(Attributes<T> parent : parents)
			{
				if(parent.getKeys().contains(key))
				{
					foundKey = true;
					break;
				}
			}
		}
		
		if(!foundKey)
		{
			keys.remove(key);
		}
	}
	
	public void setValue(String key,T value)
	{
		map.put(key, value);
		
		if(!keys.contains(key))
		{
			keys.add(key);
		}
	}
	
	public void remove(String key)
	{
		map.remove(key);
		
		removeKey(key,false);
	}
	
	public boolean has(String key)
	{
		if(map.containsKey(key))
		{
			return true;
		}
		
		for(int i = 0; i < parents.size(); i++)
		{
			if(parents.get(i).has(key))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean contains(T value)
	{
		if(map.containsValue(value))
		{
			return true;
		}
		
		for(int i = 0; i < parents.size(); i++)
		{
			if(parents.get(i).contains(value))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public T getValue(String key)
	{
		return getValue(key, null);
	}
	
	/**
	 * A stored null counts as absent and falls through to the parents, then to defaultValue.
	 * Parents are queried with a null default, so only this caller's default applies.
	 */
	public T getValue(String key,T defaultValue)
	{
		T found = map.get(key);
		
		if(found == null)
		{
			for(int i = 0; i < parents.size(); i++)
			{
				found = parents.get(i).getValue(key);
				
				if(found != null)
				{
					return found;
				}
			}
		}
		
		return (found != null) ? found:defaultValue;
	}
	
	public int getSize()
	{
		return keys.size();
	}
	
	/**
	 * Parents stay attached and still answer has and getValue, but their keys no longer appear in
	 * the key list.
	 */
	public void clear()
	{
		this.map.clear();
		this.keys.clear();
	}
	
	public void clearParents()
	{
		this.parents.clear();
	}
	
	public List<String> getKeys()
	{
		// Returns the live key list, so changes made through it alter this store.
		return keys;
	}
	
	/**
	 * The copy shares the same parent objects.
	 */
	public Attributes<T> copy()
	{
		Attributes<T> copy = new Attributes<T>();
		
		for(Map.Entry<String,T> entry : map.entrySet())
		{
			copy.setValue(entry.getKey(), entry.getValue());
		}
		
		for(Attributes<T> parent : parents)
		{
			copy.addParent(parent);
		}
		
		return copy;
	}
	
	public void validate(String ... required) throws Exception
	{
		for(String key : required)
		{
			if(!has(key))
			{
				throw new Exception("Attribute key " + key + " was not specified");
			}
		}
	}
	
	public void sort()
	{
		// Reorders only the key list, which changes the order of getKeys and toString output.
		Collections.sort(this.keys, new CaseInsensitiveComparator());
	}
	
	@Override
	public String toString()
	{
		return toString(" = "," \n");
	}
	
	public String toString(String keyValueSeparator,String lineSeparator)
	{
		StringBuilder builder = new StringBuilder();
		
		for(String key : keys)
		{
			builder.append(key + keyValueSeparator + getValue(key) + lineSeparator);
		}
		
		return builder.toString();
	}

	/**
	 * Compares sizes, then each key's resolved value with parents included. equals compares only
	 * the two own maps.
	 */
	public boolean sameAs(Attributes<T> attributes)
	{
		if(attributes.getSize() != this.getSize())
		{
			return false;
		}
		
		for(String key : getKeys())
		{
			T value = getValue(key);
			T otherValue = attributes.getValue(key);
			
			if((value == null && otherValue != null) || (value != null && otherValue == null) || (value != null && !value.equals(otherValue)))
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(object instanceof Attributes)
		{
			return this.map.equals(((Attributes<?>) object).map);
		}
		else
		{
			return false;
		}
	}
	
	public static Attributes<String> parse(String string) throws RuntimeException
	{
		Attributes<String> attributes = new Attributes<String>();
		
		// Lines are trimmed, and blank or #-prefixed lines are skipped. Each remaining line splits
		// at its first '=', so "a = b=c" gives key "a" and value "b=c". A line that starts with
		// '=' or has none is ignored.
		String[] lines = string.split("\n");
		
		for(String line : lines)
		{
			line = line.trim();
			
			if(!line.isEmpty() && !line.startsWith("#"))
			{
				int equalsPosition = line.indexOf("=");
				
				if(equalsPosition > 0)
				{
					String key = line.substring(0, equalsPosition).trim();
					String value = line.substring(equalsPosition + 1,line.length()).trim();
					
					attributes.setValue(key, value);
				}
			}
		}
		
		return attributes;
	}
	
	public static Attributes<String> parseFromSingleLine(String line,String extractorRegex,String valueFinderRegex) throws Exception
	{
		Attributes<String> attributes = new Attributes<String>();
		
		if(!line.isEmpty())
		{
			// extractorRegex is applied as a regular expression; for "x:1;y:2" split with ";" and
			// ":" the result is x=1 and y=2.
			String[] extractions = line.split(extractorRegex);
			
			for(String extraction : extractions)
			{
				extraction = extraction.trim();
				
				if(!extraction.isEmpty())
				{
					// The separator is matched literally, not as a regex, and is skipped whole.
					int divisorPosition = extraction.indexOf(valueFinderRegex);
					
					if(divisorPosition > 0)
					{
						String key = extraction.substring(0, divisorPosition).trim();
						String value = extraction.substring(divisorPosition + valueFinderRegex.length(),extraction.length()).trim();
						
						attributes.setValue(key, value);	
					}
				}
			}
		}
		
		return attributes;
	}
	
	public static Attributes<String> fromPairs(StringPair ... pairs)
	{
		Attributes<String> attributes = new Attributes<String>();
		
		for(StringPair pair : pairs)
		{
			attributes.setValue(pair.getKey(), pair.getValue());
		}
		
		return attributes;
	}
	
	public static <T> Attributes<T> fromMap(HashMap<String,T> map)
	{
		Attributes<T> attributes = new Attributes<T>();
		
		for(String key : map.keySet())
		{
			attributes.setValue(key, map.get(key));
		}
		
		return attributes;
	}
	
}
