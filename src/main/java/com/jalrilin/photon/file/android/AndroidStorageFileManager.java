package com.jalrilin.photon.file.android;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * File manager over the app's private files directory.
 */
public class AndroidStorageFileManager extends IOFileManager
{
    private Context context;

    /**
     * Create a new file manager
     *
     * @param context
     *            The context of this android app
     */
    public AndroidStorageFileManager( Context context )
    {
        this.context = context;
    }

    @Override
    public long getFileLength( String path ) throws Exception
    {
        // The path is resolved as a child of the files directory, with or without a leading
        // separator: "a.txt" resolves to ".../files/a.txt". File.length returns 0 for a missing file.
        return new File( context.getFilesDir( ), path ).length( );
    }

    @Override
    public InputStream readFile( String path ) throws Exception
    {
        // The name is resolved inside the app's private files directory.
        return context.openFileInput( path );
    }

    @Override
    public OutputStream writeFile( String path ) throws Exception
    {
        // MODE_PRIVATE replaces any existing content rather than appending.
        return context.openFileOutput( path, Context.MODE_PRIVATE );
    }

    @Override
    public boolean fileExists( String path ) throws Exception
    {
        return new File( context.getFilesDir( ), path ).exists( );
    }

    @Override
    public void deleteFile( String path ) throws Exception
    {
        context.deleteFile( path );
    }

    @Override
    public String[] listFileNames( String path ) throws Exception
    {
        // File.list returns null when the resolved path is not a directory.
        return new File( context.getFilesDir( ), path ).list( );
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
        // Unlike the other methods, this path is used as given and is not resolved against the
        // files directory.
        File file = new File( path );
        if( file.isDirectory( ) )
        {
            for( File localFile : file.listFiles( ) )
            {
                if( localFile.isDirectory( ) )
                {
                    crawlFileNames( names, localFile.getPath( ) );
                }
                else
                {
                    // Only file paths get backslashes turned into "/". Directories are recursed
                    // into with their own path.
                    names.add( localFile.getPath( ).replace( "\\", "/" ) );
                }
            }
        }
    }

}
