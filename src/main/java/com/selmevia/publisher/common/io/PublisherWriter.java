/*
 * Writer contract around a settable resource, with varargs writes, lifecycle steps and a temp-file
 * flag.
 */
package com.selmevia.publisher.common.io;

public interface PublisherWriter {
	void write(Object... objects);

	void init();

	void flush();

	void close();

	void setResource(Object resource);

	Object getResource();

	boolean getTempFileUsed();

	void setTempFileUsed(boolean tempFileUsed);
}
