/*
 * Answers the engine's OpenGL ES 2.0 calls without a GPU and draws nothing. Every glGen*,
 * glCreateShader and glCreateProgram call takes names from one shared counter. Shader sources and
 * program attachments are kept until reset, and queries are answered from them or from fixed
 * values.
 */
package com.jalrilin.kd.host;

// Stand-in for the GPU driver under Robolectric (OpenGL ES 2.0 calls): it names objects, keeps shader
// sources, and answers the engine's queries (limits, status, uniform locations). It draws nothing.
// Registered in robolectric.properties; HostGLES30 holds the ES 3.0 calls.

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements( GLES20.class )
public class HostGLES20
{

	private static final Pattern UNIFORM = Pattern.compile( "\\buniform\\s+[^;{]*?(\\w+)\\s*(\\[[^\\]]*\\])?\\s*;" );

	private static int lastName;
	private static final Map< Integer , String > shaderSources = new HashMap<>( );
	private static final Map< Integer , List< Integer > > programShaders = new HashMap<>( );

	@Resetter
	public static void reset( )
	{
		lastName = 0;
		shaderSources.clear( );
		programShaders.clear( );
	}

	/**
	 * Fills n fresh object names, as every glGen* call does
	 */
	static void generate( final int n , final int[] names , final int offset )
	{
		for( int index = 0 ; index < n ; index++ )
		{
			names[offset + index] = ++lastName;
		}
	}

	/**
	 * The sources of the shaders attached to a program, joined
	 */
	static String programSource( final int program )
	{
		StringBuilder source = new StringBuilder( );
		for( int shader : programShaders.getOrDefault( program , new ArrayList<>( ) ) )
		{
			source.append( shaderSources.getOrDefault( shader , "" ) ).append( '\n' );
		}
		return source.toString( );
	}

	@Implementation
	protected static void glGenTextures( final int n , final int[] textures , final int offset )
	{
		generate( n , textures , offset );
	}

	@Implementation
	protected static void glGenBuffers( final int n , final int[] buffers , final int offset )
	{
		generate( n , buffers , offset );
	}

	@Implementation
	protected static void glGenFramebuffers( final int n , final int[] framebuffers , final int offset )
	{
		generate( n , framebuffers , offset );
	}

	@Implementation
	protected static void glGenRenderbuffers( final int n , final int[] renderbuffers , final int offset )
	{
		generate( n , renderbuffers , offset );
	}

	@Implementation
	protected static int glCreateShader( final int type )
	{
		int[] name = new int[1];
		generate( 1 , name , 0 );
		shaderSources.put( name[0] , "" );
		return name[0];
	}

	@Implementation
	protected static void glShaderSource( final int shader , final String source )
	{
		shaderSources.put( shader , source );
	}

	@Implementation
	protected static int glCreateProgram( )
	{
		int[] name = new int[1];
		generate( 1 , name , 0 );
		programShaders.put( name[0] , new ArrayList<>( ) );
		return name[0];
	}

	@Implementation
	protected static void glAttachShader( final int program , final int shader )
	{
		programShaders.computeIfAbsent( program , key -> new ArrayList<>( ) ).add( shader );
	}

	@Implementation
	protected static void glGetShaderiv( final int shader , final int pname , final int[] params , final int offset )
	{
		if( pname == GLES20.GL_COMPILE_STATUS )
		{
			// Any shader this stub created reports compiled, whatever its source; a real driver
			// compiles the source first.
			params[offset] = shaderSources.containsKey( shader ) ? GLES20.GL_TRUE : GLES20.GL_FALSE;
		}
	}

	@Implementation
	protected static void glGetProgramiv( final int program , final int pname , final int[] params , final int offset )
	{
		if( pname == GLES20.GL_LINK_STATUS || pname == GLES20.GL_VALIDATE_STATUS )
		{
			params[offset] = programShaders.containsKey( program ) ? GLES20.GL_TRUE : GLES20.GL_FALSE;
		}
	}

	@Implementation
	protected static String glGetShaderInfoLog( final int shader )
	{
		return "";
	}

	@Implementation
	protected static int glCheckFramebufferStatus( final int target )
	{
		return GLES20.GL_FRAMEBUFFER_COMPLETE;
	}

	/**
	 * A uniform's location is its place among the plain uniforms the program declares, or -1
	 */
	@Implementation
	protected static int glGetUniformLocation( final int program , final String name )
	{
		List< String > names = new ArrayList<>( );
		// Locations come from a regex over the attached sources, so a declared but unused uniform
		// still gets one, where a real driver gives -1.
		Matcher matcher = UNIFORM.matcher( programSource( program ) );
		while( matcher.find( ) )
		{
			if( !names.contains( matcher.group( 1 ) ) )
			{
				names.add( matcher.group( 1 ) );
			}
		}
		return names.indexOf( name );
	}

	/**
	 * The limits of a plain OpenGL ES 3.0 device, at the minimums the specification sets
	 */
	@Implementation
	protected static void glGetIntegerv( final int pname , final int[] params , final int offset )
	{
		switch( pname )
		{
			case GLES20.GL_MAX_TEXTURE_IMAGE_UNITS:
				params[offset] = 16;
				break;
			case GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS:
				params[offset] = 256;
				break;
			case GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS:
				params[offset] = 224;
				break;
			case GLES20.GL_MAX_VARYING_VECTORS:
				params[offset] = 15;
				break;
			case GLES30.GL_MAX_VERTEX_UNIFORM_COMPONENTS:
				params[offset] = 1024;
				break;
			case GLES30.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS:
				params[offset] = 896;
				break;
			case GLES30.GL_MAX_SAMPLES:
				params[offset] = 4;
				break;
			case GLES30.GL_MAX_UNIFORM_BLOCK_SIZE:
				params[offset] = 16384;
				break;
			case GLES20.GL_MAX_TEXTURE_SIZE:
				params[offset] = 2048;
				break;
		}
	}

	@Implementation
	protected static String glGetString( final int name )
	{
		switch( name )
		{
			case GLES20.GL_RENDERER:
				return "Robolectric stand-in driver";
			case GLES20.GL_VERSION:
				return "OpenGL ES 3.0";
			case GLES20.GL_VENDOR:
				return "stand-in";
			default:
				return "";
		}
	}

}

// End of File
