package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bytes to a file in a directory: the resource is the file's path (a String or a File);
 * init creates the directory when needed; write takes the bytes and how many of them to write.
 */
public class DirFileWriter implements InsightWriter {

	protected Object resource = null;
	protected OutputStream out = null;

	public Object getResource() {
		return this.resource;
	}

	public void setResource(Object r) {
		this.resource = r;
	}

	public void init() throws LASException {
		if (resource == null || resource.toString().length() == 0) {
			ExceptionUtil.throwLASException("error.no-output-file-name");
		}
		File file = resource instanceof File ? (File) resource : new File(resource.toString());
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			ExceptionUtil.throwLASException("error.could-not-create-dest-dir", dir.getPath());
		}
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
		} catch (IOException e) {
			ExceptionUtil.throwLASException("error.invalid-file-name", file.getPath());
		}
	}

	/**
	 * objects[0] is a byte array, objects[1] (optional) the number of its bytes to write.
	 */
	public void write(Object... objects) throws LASException {
		if (objects == null || objects.length == 0 || !(objects[0] instanceof byte[])) {
			return;
		}
		byte[] b = (byte[]) objects[0];
		int len = objects.length > 1 && objects[1] instanceof Integer ? (Integer) objects[1] : b.length;
		try {
			out.write(b, 0, len);
		} catch (IOException e) {
			ExceptionUtil.throwLASException("error.while-writing", String.valueOf(resource));
		}
	}

	public void flush() throws LASException {
		try {
			if (out != null) {
				out.flush();
			}
		} catch (IOException e) {
			ExceptionUtil.throwLASException("error.while-writing", String.valueOf(resource));
		}
	}

	public void close() throws LASException {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				ExceptionUtil.throwLASException("error.while-writing", String.valueOf(resource));
			} finally {
				out = null;
			}
		}
	}
}
