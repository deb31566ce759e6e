/*
 * Reader contract around a settable resource, with init, read and close steps.
 */
package com.selmevia.publisher.common.io;

public interface PublisherReader {
	void init();

	Object read();

	void setResource(Object resource);

	Object getResource();

	void close();
}
