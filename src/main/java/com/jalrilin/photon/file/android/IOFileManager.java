package com.jalrilin.photon.file.android;

import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.file.FileManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Builds byte and text loading and saving on top of subclass-provided streams, lengths and
 * listings.
 */
public abstract class IOFileManager extends FileManager
{
    /**
     * Load a binary file from this file manager
     * 
     * @param path
     *            The path of the file to load
     * @return The loaded byte array
     * @throws Exception
     *             If the file failed to be loaded
     */
    @Override
    public byte[] loadBytes( String path ) throws Exception
    {

        InputStream stream = null;

        try
        {
        	// The array is sized from the reported length before the stream opens. The returned
        	// array always has that length, whatever the stream delivers.
        	byte[] bytes = new byte[ (int)this.getFileLength( path ) ];
            stream = this.readFile( path );
            int offset = 0;
            int count;
            while( offset < bytes.length && ( count = stream.read( bytes, offset, bytes.length - offset ) ) != -1 )
            {
                offset += count;
            }
            return bytes;
        }
        finally
        {

            // The stream stays null if getFileLength or readFile throws, so close may receive null
            // here.
            PhotonUtils.close( stream );

        }
    }

    /**
     * Save a byte array to this file manager
     * 
     * @param path
     *            The path to save the file to
     * @param bytes
     *            The byte array to save
     * @throws Exception
     *             If the file failed to be writen
     */
    public void saveBytes( String path, byte[] bytes ) throws Exception
    {
        OutputStream stream = null;

        try
        {
            stream = this.writeFile( path );
            stream.write( bytes );
            // Flushing before close makes sure buffered bytes are written while exceptions can
            // still reach the caller.
            stream.flush( );
        }
        finally
        {
            PhotonUtils.close( stream );

        }
    }

    /**
     * A way to load text from a file
     * 
     * @param path
     *            The path of the file to load
     * @return The loaded string
     * @throws Exception
     *             If the file failed to be loaded
     */
    @Override
    public String loadTextFile( String path ) throws Exception
    {
        BufferedReader reader = null;

        try
        {
            StringBuilder text = new StringBuilder( );

            // InputStreamReader without a charset decodes with the platform default.
            reader = new BufferedReader( new InputStreamReader( this.readFile( path ) ) );

            String line;

            while( ( line = reader.readLine( ) ) != null )
            {
                // readLine strips "\n", "\r" or "\r\n", and every line, including the last, gets
                // "\n". For example, "a\r\nb" loads as "a\nb\n", and an empty file loads as "".
                text.append( line ).append( "\n" );
            }

            return text.toString( );
        }
        finally
        {
            PhotonUtils.close( reader );
        }
    }

    /**
     * A way to save text to a file
     * 
     * @param path
     *            The path to save the file to
     * @param text
     *            The text to save to the file
     * @throws Exception
     *             If the file failed to be writen
     */
    public void saveTextFile( String path, String text ) throws Exception
    {

        PrintWriter writer = null;

        try
        {
            writer = new PrintWriter( this.writeFile( path ) );
            // println adds the platform line separator after the text. Saving "x" and loading it
            // back yields "x\n".
            writer.println( text );
            if( writer.checkError( ) )
            {
                throw new IOException( "Failed to write file: " + path );
            }
        }
        finally
        {
            PhotonUtils.close( writer );
        }
    }

    /**
     * Get the length of a file
     * 
     * @param path
     *            The path of the file to check
     * @return The length of the file in bytes
     * @throws Exception
     *             If the file length failed to be read
     */
    public abstract long getFileLength( String path ) throws Exception;

    /**
     * Get the input stream of a file
     * 
     * @param path
     *            The path of the file to read
     * @return The file input stream
     * @throws Exception
     *             If the file failed to be read
     */
    public abstract InputStream readFile( String path ) throws Exception;

    /**
     * Get the output stream of a file
     * 
     * @param path
     *            The path of the file to write
     * @return The file output stream
     * @throws Exception
     *             If the file failed to be written
     */
    public abstract OutputStream writeFile( String path ) throws Exception;

    /**
     * Check if a file exists
     * 
     * @param path
     *            The path of the file to check for
     * @return True if the file exists, otherwise false
     * @throws Exception
     *             If the method fails
     */
    @Override
    public abstract boolean fileExists( String path ) throws Exception;

    /**
     * Delete a file
     * 
     * @param path
     *            The path of the file to delete
     * @throws Exception
     *             If the file failed to be deleted
     */
    public abstract void deleteFile( String path ) throws Exception;

    /**
     * Get the names of all the files within a directory
     * 
     * @param path
     *            The path of the directory to search
     * @return A list of all the files within the directory
     * @throws Exception
     *             If the search failed
     */
    public abstract String[] listFileNames( String path ) throws Exception;
}
