/*
 * Streams a job's log file as an HTML page, writing each escaped line followed by <br/>, and keeps
 * the page reloading until the log contains the completion marker. The job id and log directory
 * come from the model, and the file read is <logPath>/<jobid>.log.
 */
package com.selmevia.orion.editor.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.web.servlet.view.AbstractView;
import org.springframework.web.util.HtmlUtils;

/**
 * view to write out the detailed log information
 */
public class DetailedLogView extends AbstractView {

    private static final Logger logger = Logger.getLogger(DetailedLogView.class);

    @Override
    protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String jobid = (String) model.get("jobid");
        String logPath = (String) model.get("logPath");
        Writer writer = response.getWriter();
        writer.write("<html><head></head>");
        writer.write("<body>");
        // Stays false when the marker never appears or the file cannot be read, so an unreadable
        // log still produces the auto-refreshing page rather than an error.
        boolean completed = false;
        InputStream inputStream = null;
        try {
            inputStream = FileUtils.openInputStream(new File(logPath, jobid + ".log"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String inputLine;
            while ((inputLine = reader.readLine()) != null) {
                // Matches the marker anywhere in the line; the line is written either way.
                if (inputLine.indexOf("JOB COMPLETED") != -1) {
                    completed = true;
                }
                // Escaping keeps characters such as < in log text from being read as markup.
                writer.write(HtmlUtils.htmlEscape(inputLine) + "<br/>");
            }

            inputStream.close();

        } catch (Exception e) {
            // Any failure opening or reading the file is logged only at debug level; the page is
            // still finished with whatever was written so far.
            logger.debug("exception", e);
        } finally {
            // Also closes the stream when reading threw before the explicit close.
            IOUtils.closeQuietly(inputStream);
        }
        if (!completed) {
            // While the job is incomplete, the script scrolls far down to show the newest lines
            // and forces a fresh reload every 5000 ms.
            writer.write("<script>window.scrollTo(0,15000000);setTimeout(\"location.reload(true);\",5000);</script>");
        }
        writer.write("</body></html>");
        writer.close();
    }

}
