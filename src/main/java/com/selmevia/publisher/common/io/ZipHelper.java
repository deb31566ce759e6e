/*
 * Treats a ZIP archive as a directory through TrueZIP's virtual files: entries under zipFilePath
 * are read, written, listed, checked, deleted and copied out. The in and out fields hold the one
 * currently open reader and writer, so callers open, use and close an entry before the next;
 * writing is openWriter, writeFileIntoZipFile, closeWriter. Changes reach the archive file when
 * closeArchiveFile unmounts, and that unmount and the archive detector are static, shared by all
 * instances.
 */
package com.selmevia.publisher.common.io;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;
import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipHelper {
	// No one but us needs to know about streams

	protected static final Log logger = LogFactory.getLog(ZipHelper.class);

	protected BufferedReader in = null;
	protected BufferedWriter out = null;

	public String zipFilePath = "";

	public ZipHelper(String zipFilePath) {
		this.zipFilePath = zipFilePath;
		// we open archive files
		// with tmp extension (to avoid writing directly to the original file, e.g, stylesheet.xsl)
		// and the filesystem default archive file driver (usually ZIP)
		try {
			// Makes the JVM-wide detector treat paths ending in .tmp as ZIP archives via the Zip32
			// driver; each new instance sets it again, and failure is only printed.
			File.setDefaultArchiveDetector(new DefaultArchiveDetector(ArchiveDetector.DEFAULT,
					new String[] { "tmp", "de.schlichtherle.io.archive.zip.Zip32Driver" }));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean openArchiveFile() {
		try {
			logger.debug("opening zip file = " + zipFilePath);
			File zf = new File(zipFilePath);
			if (!zf.exists()) {
				// mkdir's result is ignored, so true comes back unless an exception is thrown.
				zf.mkdir();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public Reader openReader(String file) {
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(zipFilePath
					+ System.getProperty("file.separator") + file), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a failure, in still holds its previous value, null or an earlier reader, and that
		// is returned.
		return in;
	}

	public List<String> fileNames() {
		List<String> list = new ArrayList<String>();
		ZipFile zipFile = null;
		try {
			// Reads the archive file with TrueZIP's ZipFile rather than the virtual File view; on
			// any failure the names gathered so far, possibly none, are returned.
			zipFile = new ZipFile(zipFilePath);

			Enumeration<ZipEntry> en = zipFile.entries();
			while (en.hasMoreElements()) {
				ZipEntry entry = en.nextElement();
				String name = entry.getName();
				list.add(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}

	public void closeReader() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Close failures surface as an unchecked exception, unlike the open methods, which
			// only print.
			throw new RuntimeException(e);
		}
	}

	public StringBuffer getFileFromZip(String filepath) {
		StringBuffer sb = new StringBuffer();
		try {

			BufferedReader is = new BufferedReader(
					new InputStreamReader(new FileInputStream(zipFilePath
							+ System.getProperty("file.separator") + filepath), "UTF-8"));

			String inputLine;
			try {
				while ((inputLine = is.readLine()) != null) {
					// Every line, the last included, ends in CR LF whatever the entry used, so
					// lines a and b become a CR LF b CR LF.
					sb.append(inputLine + "\r\n");
				}
			} finally {
				is.close();
			}
		} catch (FileNotFoundException e1) {
			logger.debug("getFileFromZip(..): FileNotFoundException: message = " + e1.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb;
	}

	public boolean deleteFileFromZip(String filepath) {
		boolean status = false;

		try {
			File zf = new File(zipFilePath, filepath);
			// delete's result is ignored, so true means only that no exception was thrown.
			zf.delete();

			status = true;
		} catch (Exception e) {
			e.printStackTrace();
			status = false;
		}

		return status;
	}

	public void closeArchiveFile() {
		try {
			logger.debug("closing zip file = " + zipFilePath);
			// Static: commits and releases every mounted archive, not just this one.
			File.umount();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String[] listFiles() {
		File zip = new File(zipFilePath);
		// Lists top-level entry names only; null when the path is neither archive nor directory.
		return zip.list();
	}

	public boolean contains(String entryName) {
		boolean contains = false;
		File zip = new File(zipFilePath);
		String[] names = zip.list();
		if (names != null && names.length > 0) {
			for (int i = 0; i < names.length; i++) {
				// Keeps scanning after a match; names must equal entryName exactly, so a nested
				// name like dir/a never matches.
				if (names[i].equals(entryName)) {
					contains = true;
				}
			}
		}
		return contains;
	}

	public int count() {
		File zip = new File(zipFilePath);
		String[] names = zip.list();

		// names is null when the path is neither archive nor directory, and this throws
		// NullPointerException.
		return names.length;
	}

	public boolean extractAllFromZip(String path) {
		boolean status = false;

		File zf = new File(zipFilePath);

		status = zf.archiveCopyAllTo(new File(path));

		return status;
	}

	public Writer openWriter(String file) {
		try {
			// On failure out keeps its previous value and that is returned.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(zipFilePath
					+ System.getProperty("file.separator") + file), "UTF8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	public void closeWriter() {
		try {
			if (out != null) {
				out.flush();
				out.close();
				// Cleared so a repeated closeWriter does nothing; writing again needs openWriter,
				// else writeFileIntoZipFile throws NullPointerException.
				out = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public boolean writeFileIntoZipFile(String contents) {
		boolean status = false;

		try {
			// Buffered; closeWriter flushes the rest.
			out.write(contents);

			status = true;
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return status;
	}

	public boolean writeFileIntoZipFile(java.io.File file) {
		return new File(file).archiveCopyTo(new File(zipFilePath));
	}

	public boolean exists(String file) {
		File fl = new File(zipFilePath, file);
		return fl.exists();
	}
}
