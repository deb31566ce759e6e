package com.talrabex.las.util.io;

import com.talrabex.las.LASException;

/**
 * Reads a resource (e.g. an archive file): setResource, init, read, close.
 */
public interface InsightReader {

	public Object getResource();

	public void setResource(Object r);

	public void init() throws LASException;

	public Object read() throws LASException;

	public void close() throws LASException;

	public InsightWriter getInsightWriter();

	public void setInsightWriter(InsightWriter w);
}
