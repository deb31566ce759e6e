/*
 * Adds to PublisherWriter named entry writers, opened and closed in turn, and single-object
 * writes.
 */
package com.selmevia.publisher.common.io;

import java.io.Writer;

public interface CharacterStreamWriter extends PublisherWriter {
	Writer openWriter(String file);

	void closeWriter();

	void write(Object contents);

	void closeFiles();
}
