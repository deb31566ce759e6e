/*
 * Reads and writes text entries inside one zip archive named by filename, through the TrueZip
 * library, which treats the archive path as a virtual directory so entries are addressed as
 * filename + "/" + entry path. The constructor installs a process-wide default archive detector,
 * so it affects every TrueZip File created afterwards, not only this instance. Callers open the
 * archive, creating it if absent, then read, write, list or delete entries, and finish with
 * closeArchiveFile. Most failures are printed and reported as false or an empty buffer rather than
 * thrown.
 */
package com.selmevia.insight.core.utils;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.DefaultArchiveDetector;
import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipManager {

    protected final static Log logger = LogFactory.getLog(ZipManager.class);

    /**
     * Archive path set by the constructor; every entry path is built from it.
     */
    public String filename = "";

    public ZipManager(String name) {
        try {
            filename = name;
            //needed for truezip library -- files with the "tmp" suffix are handled by the zip32 driver
            File.setDefaultArchiveDetector(new DefaultArchiveDetector(ArchiveDetector.DEFAULT, new String[]{"tmp", "de.schlichtherle.io.archive.zip.Zip32Driver"}));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean openArchiveFile() {
        try {
            logger.info("opening zip file:" + filename);
            File zf = new File(filename);

            // Because the path is recognised as an archive, mkdir creates an empty archive here
            // rather than a plain directory.
            if (!zf.exists()) {
                zf.mkdir();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public StringBuffer getFileFromZip(String filePath) {

        StringBuffer sb = new StringBuffer();

        try {
            String inputLine;
            // Each line is re-joined with CRLF, so the result always ends with "\r\n" and LF-only
            // entries come back with CRLF line endings.
            BufferedReader is = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(filename + "/" + filePath), "UTF-8"));

            try {
                while ((inputLine = is.readLine()) != null) {
                    sb.append(inputLine + "\r\n");
                }
            } finally {
                is.close();
            }
        } catch (FileNotFoundException e) {
            // A missing entry is only logged and yields an empty buffer, which callers cannot tell
            // apart from an empty entry.
            logger.debug("getFileFromZip(..): FileNotFoundException: message = " + e.getMessage());
        } catch (IOException ex) {
            ex.printStackTrace();
            // Content read before an I/O error is dropped, so callers never get a truncated entry.
            sb.setLength(0);
        }


        return sb;
    }

    public boolean deleteFileFromZip(String filePath) {
        try {
            File zf = new File(filename, filePath);
            // The result of delete is ignored, so true only means no exception was thrown, not
            // that the entry existed or was removed.
            zf.delete();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void closeArchiveFile() {
        try {
            logger.info("closing zip file: " + filename);
            // umount is static and acts on all mounted archives, not just this one.
            File.umount();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    public String[] listFiles() {
        File zip = new File(filename);
        return zip.list();
    }

    public boolean extractAllFromZip(String path) {
        File zf = new File(filename);
        return zf.archiveCopyAllTo(new File(path));
    }


    public boolean writeFileIntoZipFile(String filePath, String output) {

        BufferedWriter out = null;
        try {
            // "UTF8" is the Java alias for UTF-8, matching the decoding in getFileFromZip.
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename + "/" + filePath), "UTF8"));
            out.write(output);
            // Closing here lets a failed flush throw before true is returned; the finally block's
            // second close does nothing more on a closed writer.
            out.close();
            return true;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    public boolean writeFileIntoZipFile(java.io.File file) {

        return (new File(file)).archiveCopyTo(new File(filename));

    }

    public boolean exists(String file) {
        // The two-argument constructor resolves the entry inside the archive, the same location
        // the filename + "/" path form reaches.
        File fl = new File(filename, file);
        return fl.exists();
    }
}
