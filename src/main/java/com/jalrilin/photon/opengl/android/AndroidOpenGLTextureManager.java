/*
 * Turns texture data into an OpenGL ES 2.0 texture and frees it again, for a TextureManager typed
 * on OpenGLSettings. loadTexture generates a name, binds it, uploads the pixels, sets edge
 * clamping and the filters from the settings, then unbinds; deleteTexture frees the name kept in
 * the returned TextureReference.
 */
package com.jalrilin.photon.opengl.android;

import android.opengl.GLES20;

import com.jalrilin.photon.opengl.OpenGLSettings;
import com.jalrilin.photon.texture.TextureData;
import com.jalrilin.photon.texture.TextureManager;
import com.jalrilin.photon.texture.TextureReference;

/**
 * Specialise TextureManager class for Android OpenGL ES 2.X.
 *
 */
public class AndroidOpenGLTextureManager extends TextureManager<OpenGLSettings>
{
	@Override
	protected TextureReference loadTexture(TextureData texture,OpenGLSettings engineSettings) throws Exception
	{
		// glGenTextures writes its result into an array, so a one-element array receives the new
		// texture name.
		int[] textureArray = new int[1];
		GLES20.glGenTextures(1,textureArray,0);
		int openGLId = textureArray[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,openGLId);

		// Upload texture data
		GLES20.glTexImage2D(
				GLES20.GL_TEXTURE_2D,
				0,
				texture.getPixelFormat(),
				texture.getWidth(),
				texture.getHeight(),
				0,
				texture.getPixelFormat(),
				GLES20.GL_UNSIGNED_BYTE,
				texture.getBuffer()
		);

		// Configure texture
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,engineSettings.getMagnificationTextureDetail());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,engineSettings.getMinificationTextureDetail());
		// Binding 0 leaves no texture bound, so later GL calls cannot change this texture by
		// accident.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,0);

		return new TextureReference(openGLId);
	}

	@Override
	protected void deleteTexture(TextureReference textureReference) throws Exception
	{
		GLES20.glDeleteTextures(1,new int[] { textureReference.getIntegerReference() },0);
	}

}
