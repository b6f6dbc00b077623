package com.jalrilin.photon.file.android;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Read-only file manager over the app's bundled assets. Writing and deleting always throw.
 */
public class AndroidAssetsFileManager extends IOFileManager
{
    private AssetManager assetManager;

    /**
     * Create a new assets file manager
     *
     * @param assetManager
     *            The asset manger of this android app
     */
    public AndroidAssetsFileManager( AssetManager assetManager )
    {
        this.assetManager = assetManager;
    }

    @Override
    public long getFileLength( String path ) throws Exception
    {
        // openFd only works for assets stored uncompressed; for other assets it throws here.
        AssetFileDescriptor descriptor = assetManager.openFd( path );
        try
        {
            return descriptor.getLength( );
        }
        finally
        {
            descriptor.close( );
        }
    }

    @Override
    public InputStream readFile( String path ) throws Exception
    {
        return assetManager.open( path );
    }

    @Override
    public OutputStream writeFile( String path ) throws Exception
    {
        throw new Exception( "Assets cannot be written to." );
    }

    @Override
    public boolean fileExists( String path ) throws Exception
    {
        try
        {
            // A length below zero counts as missing.
            return getFileLength( path ) >= 0;
        }
        catch( Exception exception )
        {
            // Any exception from the length lookup is reported as the file not existing.
            return false;
        }
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        throw new Exception( "Assets cannot be deleted." );
    }

    @Override
    public String[] listFileNames( String path ) throws Exception
    {
        return assetManager.list( path );
    }

    /**
     * Get the names of all the files within a directory (and its sub directories)
     * 
     * @param names
     *            The list to add the names to
     * @param path
     *            The path of the directory to search
     * @throws Exception
     *             If the search failed
     */
    public void crawlFileNames( List<String> names, String path ) throws Exception
    {
        String[] local = listFileNames( path );
        if( ( local != null ) && ( local.length > 0 ) )
        {
            for( String localFile : local )
            {
                // An entry counts as a directory only if listing it with a trailing "/" returns
                // names. An empty directory is therefore recorded as a file.
                String[] localLocal = listFileNames( path + localFile + "/" );
                if( ( localLocal != null ) && ( localLocal.length > 0 ) )
                {
                    crawlFileNames( names, path + localFile + "/" );
                }
                else
                {
                    // Names are built by plain concatenation, so path must be "" or end with "/".
                    // For example, "fonts/" with "a.ttf" adds "fonts/a.ttf".
                    names.add( path + localFile );
                }
            }
        }
    }

}
