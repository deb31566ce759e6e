package com.talrabex.las.util.xml;

import com.talrabex.las.LASException;

import java.io.InputStream;

/**
 * A parser of one kind of LAS XML document: init before the first document, parse each
 * document, flush once after the last one to hand on what was read.
 */
public interface XMLParser {

	public void init();

	public void parse(InputStream input);

	public void flush() throws LASException;
}
