package com.jalrilin.photon.file;

/**
 * A way to manage files
 *
 */
public abstract class FileManager
{
    /**
     *  Check if a file exists
     *  
     * @param	path
     * 			The path to the file
     * @return  True if the file exists
     * @throws	Exception
     * 			If the check failed
     */
    public abstract boolean fileExists(String path) throws Exception;
    
    /**
     * Load a binary file
     * 
     * @param 	path
     * 			The file to load the bytes from
     * @return 	The loaded bytes
     * @throws	Exception
     * 			If the file failed to load
     */
    public abstract byte[] loadBytes(String path) throws Exception;
    
    /**
     * Load a text file
     * 
     * @param 	filePath
     * 			The file to load the text from
     * @return 	The loaded text
     * @throws	Exception
     * 			If the text file failed to load
     */
    public abstract String loadTextFile(String filePath) throws Exception;
}
