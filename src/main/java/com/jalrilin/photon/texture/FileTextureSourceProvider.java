/*
 * Creates a TextureSource for a texture file path, given the FileManager to read it through.
 */
package com.jalrilin.photon.texture;

import com.jalrilin.photon.file.FileManager;

public interface FileTextureSourceProvider
{

    public TextureSource provideTextureSource(String textureFilePath, FileManager fileManager);
}
