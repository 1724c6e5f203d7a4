package com.valvalia.enterprise.sbh.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Utility for working with files.
 */

public class FileUtil
{
	 
	/**
	 * Write valueToWrite to fileName.
	 * 
	 * @param valueToWrite
	 * @param fileName
	 * @throws IOException
	 */
	public static void stringToFile( String valueToWrite, String fileName) throws IOException
	{
		// The writer is closed whether or not the write succeeds.
		FileWriter fos = new FileWriter(fileName);
		try {
			fos.write(valueToWrite);
		} finally {
			fos.close();
		}
	}

	/**
	 * Reads all the contents off of fileName and returns
	 * it as a string.
	 * 
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static String fileToString( String fileName) throws IOException
	{
		return readAll(new FileReader(fileName));
	}
	
	/**
	 * Reads all the contents off of the classpath resource resourceName
	 * and returns it as a string.
	 * 
	 * @param resourceName
	 * @return
	 * @throws IOException
	 */
	public static String streamToString( String resourceName) throws IOException
	{
		// Looks the name up through the class loader, so it is relative to the classpath root with
		// no leading '/'.
		InputStream stream = FileUtil.class.getClassLoader().getResourceAsStream(resourceName);
		if ( stream == null )
			throw new IllegalStateException("Resource not found: " + resourceName);
		
		return readAll(new InputStreamReader(stream));
	}

	/**
	 * Reads reader to its end, closes it and returns what it read.
	 */
	private static String readAll( Reader reader) throws IOException
	{
		// A full 200-char read appends the whole buffer; a shorter read copies only numRead chars.
		// read returns -1 at end of stream, so the copy loop does nothing and the do-while stops.
		char[] buffer = new char[200];
		StringBuffer strBuf = new StringBuffer();
		int numRead = -1;
		try {
			do {
				numRead = reader.read(buffer);
				if(numRead == 200) 
				strBuf.append(buffer);
				else
				{
				for(int x =0; x < numRead; x++)
					strBuf.append(buffer[x]);
				}
			
			} while (numRead > 0);
		} finally {
			reader.close();
		}

		return strBuf.toString();
	}

}
