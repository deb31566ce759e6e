package com.talrabex.las.util.io;

import com.talrabex.las.LASException;

/**
 * Writes to a resource (a file or a path): setResource, init, write as often as needed, flush,
 * close.
 */
public interface InsightWriter {

	public Object getResource();

	public void setResource(Object r);

	public void init() throws LASException;

	public void write(Object... objects) throws LASException;

	public void flush() throws LASException;

	public void close() throws LASException;
}
