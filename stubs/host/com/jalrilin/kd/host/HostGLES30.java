/*
 * Answers OpenGL ES 3.0 calls for Robolectric by reading the program's shader source rather than
 * asking a driver: uniform block queries parse that text, and buffer mapping hands out plain
 * memory.
 */
package com.jalrilin.kd.host;

// Stand-in for the GPU driver under Robolectric (OpenGL ES 3.0 calls): vertex array names, uniform
// block indices and their std140 sizes worked out from the program's sources, and mapped buffer
// ranges as plain memory. It draws nothing.

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements( GLES30.class )
public class HostGLES30
{

	private static final Pattern BLOCK = Pattern.compile( "\\buniform\\s+(\\w+)\\s*\\{([^}]*)\\}" );
	private static final Pattern STRUCT = Pattern.compile( "\\bstruct\\s+(\\w+)\\s*\\{([^}]*)\\}" );
	private static final Pattern DEFINE = Pattern.compile( "#define\\s+(\\w+)\\s+(\\d+)" );
	private static final Pattern MEMBER = Pattern.compile( "(\\w+)\\s+(\\w+)\\s*(?:\\[\\s*(\\w+)\\s*\\])?\\s*$" );

	@Implementation
	protected static void glGenVertexArrays( final int n , final int[] arrays , final int offset )
	{
		HostGLES20.generate( n , arrays , offset );
	}

	/**
	 * A block's index is its place among the uniform blocks the program declares, or GL_INVALID_INDEX
	 */
	@Implementation
	protected static int glGetUniformBlockIndex( final int program , final String uniformBlockName )
	{
		int index = blocks( HostGLES20.programSource( program ) ).indexOf( uniformBlockName );
		return index >= 0 ? index : GLES30.GL_INVALID_INDEX;
	}

	@Implementation
	protected static void glGetActiveUniformBlockiv( final int program , final int uniformBlockIndex , final int pname , final int[] params , final int offset )
	{
		String source = HostGLES20.programSource( program );
		List< String > names = blocks( source );
		// Unlike GLES30, any pname other than the data size and any out-of-range block index leave
		// params unchanged and raise no GL error.
		if( pname != GLES30.GL_UNIFORM_BLOCK_DATA_SIZE || uniformBlockIndex < 0 || uniformBlockIndex >= names.size( ) )
		{
			return;
		}
		Map< String , Integer > values = new HashMap<>( );
		Matcher define = DEFINE.matcher( source );
		while( define.find( ) )
		{
			values.put( define.group( 1 ) , Integer.parseInt( define.group( 2 ) ) );
		}
		Map< String , Integer > structs = new HashMap<>( );
		Matcher struct = STRUCT.matcher( source );
		while( struct.find( ) )
		{
			structs.put( struct.group( 1 ) , std140Size( struct.group( 2 ) , structs , values ) );
		}
		Matcher block = BLOCK.matcher( source );
		while( block.find( ) )
		{
			if( block.group( 1 ).equals( names.get( uniformBlockIndex ) ) )
			{
				params[offset] = std140Size( block.group( 2 ) , structs , values );
				return;
			}
		}
	}

	@Implementation
	protected static Buffer glMapBufferRange( final int target , final int offset , final int length , final int access )
	{
		// Each call returns a new zeroed buffer and ignores target, offset and access, so, unlike
		// GLES30, nothing written here reaches a GL buffer object.
		return ByteBuffer.allocateDirect( length );
	}

	@Implementation
	protected static boolean glUnmapBuffer( final int target )
	{
		return true;
	}

	private static List< String > blocks( final String source )
	{
		List< String > names = new ArrayList<>( );
		Matcher matcher = BLOCK.matcher( source );
		while( matcher.find( ) )
		{
			if( !names.contains( matcher.group( 1 ) ) )
			{
				names.add( matcher.group( 1 ) );
			}
		}
		return names;
	}

	/**
	 * The std140 size of a list of members: vec3/vec4, matrices, structs and array elements align to
	 * 16 bytes, and the whole rounds up to 16
	 */
	private static int std140Size( final String members , final Map< String , Integer > structs , final Map< String , Integer > values )
	{
		int size = 0;
		for( String declaration : members.split( ";" ) )
		{
			Matcher member = MEMBER.matcher( declaration.trim( ) );
			if( !member.find( ) )
			{
				continue;
			}
			String type = member.group( 1 );
			int memberSize;
			int alignment = 16;
			if( structs.containsKey( type ) )
			{
				memberSize = structs.get( type );
			}
			else if( type.matches( "[iub]?vec2" ) )
			{
				memberSize = alignment = 8;
			}
			else if( type.matches( "[iub]?vec3" ) )
			{
				memberSize = 12;
			}
			else if( type.matches( "[iub]?vec4" ) )
			{
				memberSize = 16;
			}
			else if( type.matches( "mat\\d" ) )
			{
				memberSize = 16 * ( type.charAt( 3 ) - '0' );
			}
			else
			{
				memberSize = alignment = 4;
			}
			if( member.group( 3 ) != null )
			{
				String count = member.group( 3 );
				alignment = 16;
				memberSize = roundUp( memberSize , 16 ) * ( count.matches( "\\d+" ) ? Integer.parseInt( count ) : values.getOrDefault( count , 1 ) );
			}
			size = roundUp( size , alignment ) + memberSize;
		}
		return roundUp( size , 16 );
	}

	private static int roundUp( final int value , final int alignment )
	{
		return ( value + alignment - 1 ) / alignment * alignment;
	}

}

// End of File
