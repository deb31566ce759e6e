package com.selmevia.publisher.common.io;

import java.io.Reader;

/**
 * Definition for a PublisherReader that has to use a character stream (String, file or byte array)
 * as the default argument for its "read" method
 * 
 */
public interface CharacterSteramReader extends PublisherReader {

	/**
	 * "open" a file specified by filename (includes path relative to the package), and returns a
	 * "Reader"
	 * 
	 * @param file
	 *            the file to open
	 * @return the Reader for the file
	 */
	Reader openReader(String file);

	/**
	 * close the Reader opened above
	 */
	void closeReader();

}
