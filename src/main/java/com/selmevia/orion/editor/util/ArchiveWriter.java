/*
 * Copies files into an archive or directory managed by TrueZIP's virtual file system. The
 * constructor creates the target if it is missing, and each addToArchive call copies one file into
 * it. close unmounts the target so pending changes are written out, so call it after the last add.
 */
package com.selmevia.orion.editor.util;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TVFS;
import de.schlichtherle.truezip.fs.FsSyncException;

import java.io.File;
import java.io.IOException;

public class ArchiveWriter {
	private TFile archiveFile = null;
	
	public ArchiveWriter(File f) {
		this.archiveFile = new TFile(f);
		if(!archiveFile.exists()) {
			archiveFile.mkdir();
		}
	}
	
	public ArchiveWriter(String filePath) {
		this.archiveFile = new TFile(new File(filePath));
		if(!archiveFile.exists()) {
			archiveFile.mkdir();
		}
	}
	
	public void addToArchive(File src) throws IOException {
		addToArchive(src, null);
	}
	
	public void addToArchive(File src, String newFilename) throws IOException {
		String archivePath = archiveFile.getAbsolutePath();
		// The entry takes the source's own name unless newFilename is given.
		TFile.cp(src, new TFile(archivePath + File.separator + 
				(newFilename == null ? src.getName() : newFilename)));
	}
	
	public void close() throws FsSyncException {
		TVFS.umount(archiveFile);
	}
	
	public String getFilename() {
		return this.archiveFile.getAbsoluteFile().getName();
	}
}
