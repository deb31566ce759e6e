/*
 * Keeps the log file of one job: a time-stamped line is appended per message, and each message is
 * also sent to the application log at debug level. The file is opened once, in append mode, when
 * the object is built. A job log that is reopened under the same path and name therefore continues
 * the same file. log and close are synchronized on the same object, so they share the writer
 * safely.
 */
package com.selmevia.orion.editor.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The log of one job: the file "name.log" in the given folder, appended to line by line and read
 * back by the detailed log view.
 */
public class LogObject
{
    private static final Logger logger = Logger.getLogger(LogObject.class);

    private final File file;
    private Writer writer = null;

    public LogObject(String path, String name)
    {
        this.file = new File(path, name + ".log");
        try
        {
            if (file.getParentFile() != null)
            {
                // Missing folders are created, so a new job path can be used directly.
                file.getParentFile().mkdirs();
            }
            // If opening fails, the writer stays null, and log then only writes to the application
            // log.
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            logger.error("Cannot open job log " + file.getAbsolutePath(), e);
        }
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Writes the message, prefixed with the time, as one line.
     */
    public synchronized void log(String message)
    {
        logger.debug(message);
        if (writer == null)
        {
            return;
        }
        try
        {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + message);
            // A message that already ends in "\n" gets no extra "\r\n", so the file has no blank
            // line after it.
            if (!message.endsWith("\n"))
            {
                writer.write("\r\n");
            }
            // Flushing after each line lets the log view read the latest lines while the job is
            // still running.
            writer.flush();
        }
        catch (IOException e)
        {
            logger.error("Cannot write job log " + file.getAbsolutePath(), e);
        }
    }

    public synchronized void close()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                logger.error("Cannot close job log " + file.getAbsolutePath(), e);
            }
            // Clearing the writer makes later log calls skip the file and makes a second close do
            // nothing.
            writer = null;
        }
    }
}
