/*
 * Reads a zip archive named by a File resource and feeds each entry's bytes to XML parsers.
 * Callers set the resource and the parser list, call init to open the zip stream, then call read
 * and then close. read walks the entries in archive order, and readEntry buffers each entry whole
 * in memory before parsing it. Failures surface as LASException built by ExceptionUtil.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.xml.XMLParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LASZipReader implements InsightReader {

	protected final Log logger = LogFactory.getLog(getClass());
	protected Object resource = null;
	protected File inputFile = null;
	/**
	 * Opened by init and shared by read, readEntry and close; it stays null until init succeeds,
	 * so close does nothing before then.
	 */
	protected ZipInputStream in = null;
	protected InsightWriter insightWriter = null;
	
	/**
	 * Must hold at least two parsers before read is called: index 0 parses the template entry and
	 * index 1 parses the entity entries.
	 */
	protected List<XMLParser> xmlParsers = null;

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#close()
	 */
	public void close() throws LASException {
		if (in != null) {
			try {
				in.close();
			} catch (IOException ie) {
				String filePath = inputFile != null ? inputFile.getAbsolutePath() : null;
				ExceptionUtil.throwLASException("error.input", filePath);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#getInsightWriter()
	 */
	public InsightWriter getInsightWriter() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#getResource()
	 */
	public Object getResource() {
		return this.resource;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#init()
	 */
	public void init() throws LASException {
		// Only a File is accepted; a null resource or any other type goes to the else branch and
		// reports an invalid file name.
		if (resource != null && resource instanceof File) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream((File)resource);
			} catch (FileNotFoundException fe) {
				ExceptionUtil.throwLASException(
					"error.invalid-file-name", 
					resource.toString());
			}
	
			BufferedInputStream bis = new BufferedInputStream(fis);
			this.in = new ZipInputStream(bis);
		} else {
			ExceptionUtil.throwLASException(
				"error.invalid-file-name");
		}
	}

	protected void initInForZIP(String filePath, String fileName) throws FileNotFoundException, IOException {
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#read()
	 */
	public Object read() throws LASException {
		byte[] temp = null;
		
		XMLParser templateXmlParser = xmlParsers.get(0);
		XMLParser xmlParser = xmlParsers.get(1);
		// The entity parser is initialised before any entry is parsed and flushed only after the
		// last one, so all entity entries share one init and flush cycle.
		xmlParser.init();
		
		ZipEntry entry = null;
		try {
			entry = in.getNextEntry();
			boolean templateRead = false;
			boolean entityRead = false;
			// the first entry is the template, all following entries are entity records
			while (entry != null) {
				String entryName = entry.getName();
				logger.debug("read(): Reading entry = " + entryName);
				// An entry with a null name is neither parsed nor counted, so it cannot take the
				// template slot.
				if (entryName != null) {
					if (!templateRead) {
						readEntry(templateXmlParser, entry);
						templateRead = true;
					} else {
						readEntry(xmlParser, entry);
						if (!entityRead) entityRead = true;
					}
				}
				logger.debug("read(): have read entry = " + entryName);
				entry = in.getNextEntry();
			}
			
			// An archive holding only the template entry leaves entityRead false and is rejected
			// here.
			if (!entityRead) {
				ExceptionUtil.throwLASException(
					"error.no-entity-record-in-archive-file");
			}
			
			xmlParser.flush();
		} catch (LASException le) {
			throw le;		
		} catch (IOException ie) {
			// Names the entry being read when the I/O failed, or null when the first getNextEntry
			// call failed.
			String entryName = entry != null ? entry.getName() : null;
			ExceptionUtil.throwLASException("error.input", entryName);
		} catch (Exception e) {
			ExceptionUtil.throwLASException("error.input", e.getMessage());
		}
		return temp;
	}

	protected void readEntry(XMLParser parser, ZipEntry entry) throws LASException {
		byte[] temp = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try {
			int len;
			// After getNextEntry the stream is positioned on the current entry, and read returns
			// -1 at that entry's end, so the loop stops at the entry boundary; for example, a
			// 2500-byte entry arrives as 1024, 1024 and 452 bytes.
			while ((len = in.read(buf)) > 0) {
				stream.write(buf, 0, len);
			}
			stream.flush();
			stream.close();
			temp = stream.toByteArray();
			parser.parse(new ByteArrayInputStream(temp));
		} catch (IOException ie) {
			ExceptionUtil.throwLASException("error.input", "template zip entry");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#setInsightWriter(com.talrabex.las.util.io.InsightWriter)
	 */
	public void setInsightWriter(InsightWriter w) {
	}


	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightReader#setResource(java.lang.Object)
	 */
	public void setResource(Object r) {
		this.resource = r;
	}

	public void setXmlParsers(List<XMLParser> parsers) {
		this.xmlParsers = parsers;
	}

	public List<XMLParser> getXmlParsers() {
		return xmlParsers;
	}

}
