/*
 * Builds the text of a GWT-RPC request body. Strings go into a deduplicated table and are referred
 * to by 1-based index, while other values are appended as tokens; toString joins the header, the
 * escaped table and the tokens. object writes a value as its type reference followed by its
 * serializable fields, walking the class and then its superclasses.
 */
package com.jalrilin.infinity.call;

import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes the GWT-RPC client stream (version 7) that a browser client sends, field by
 * field in the order ServerSerializationStreamReader reads them.
 */
class GwtClientStream
{
	private final SerializationPolicy policy = RPC.getDefaultSerializationPolicy();
	private final List<String> strings = new ArrayList<>();
	private final StringBuilder tokens = new StringBuilder();
	
	GwtClientStream()
	{
		string("http://127.0.0.1/").string("strongname");
	}
	
	GwtClientStream token(Object token)
	{
		tokens.append(token).append('|');
		return this;
	}
	
	GwtClientStream string(String value)
	{
		if(value != null && !strings.contains(value))
		{
			strings.add(value);
		}
		
		// Null becomes token 0. Otherwise the token is the table position plus one, so a repeated
		// string reuses its first number.
		return token((value == null) ? 0 : strings.indexOf(value) + 1);
	}
	
	GwtClientStream object(Object value) throws Exception
	{
		if(value == null || value instanceof String)
		{
			return (value == null) ? token(0) : string("java.lang.String/2004016611").string((String) value);
		}
		
		string(SerializabilityUtil.encodeSerializedInstanceReference(value.getClass(),policy));
		
		if(value instanceof Long)
		{
			return token(Base64Utils.toBase64((Long) value));
		}
		
		Class<?> type = value.getClass();
		
		do
		{
			// Fields come in the order the policy gives. String fields go in by table index, long
			// fields as base64 text, and the rest through object recursively.
			for(Field field : SerializabilityUtil.applyFieldSerializationPolicy(type,policy))
			{
				field.setAccessible(true);
				Object fieldValue = field.get(value);
				
				if(field.getType() == String.class)
				{
					string((String) fieldValue);
				}
				else if(field.getType() == long.class)
				{
					token(Base64Utils.toBase64((Long) fieldValue));
				}
				else
				{
					object(fieldValue);
				}
			}
			
			type = type.getSuperclass();
		}
		while(policy.shouldDeserializeFields(type));
		
		return this;
	}
	
	@Override
	public String toString()
	{
		StringBuilder stream = new StringBuilder("7|0|" + strings.size() + "|");
		
		for(String value : strings)
		{
			// Backslashes are doubled before a pipe becomes \!, so the backslash added for a pipe
			// is not doubled again.
			stream.append(value.replace("\\","\\\\").replace("|","\\!")).append('|');
		}
		
		return stream.append(tokens).toString();
	}
}

// End of File
