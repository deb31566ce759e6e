/*
 * Fetches the text of a book from a URL. bookText asks BookManager for the book's text URL and
 * passes it to fullText. fullText sends URLs ending in .pdf to PDFBox extraction and reads all
 * others as plain text. Failures are logged or printed and not thrown, so callers get null or an
 * empty string instead of an exception. The PDF path closes its COSDocument and PDDocument through
 * closeDocuments.
 */
package com.selmevia.publisher.common.util.net;

import com.talrabex.insight.server.util.BookManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

public class LunaURLContent implements URLContent {
    public final Log logger = LogFactory.getLog(getClass());

    @Override
    public String bookText(String url){
        // Starts from the input URL, so if constructBookTextURL throws, the original URL is
        // fetched as it is.
        String tempUrl = url;
        try {
            tempUrl = BookManager.constructBookTextURL(url);
            logger.debug("Obtain the book text URL: "+tempUrl+" for: "+url);
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Error while getting the  book text url", e);
        }
        // A null text URL is only logged; fullText then returns null, which the empty check below
        // reports.
        if (tempUrl==null){
            logger.error("Could not obtain the book text URL for: "+url);
        }else{
            logger.debug("Obtain the text URL: "+tempUrl+" for: "+url);
        }

        String fullText = "";
        try {
            fullText = fullText(tempUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null and empty text are reported the same way, and either is still returned to the
        // caller.
        if (fullText == null || fullText.length() == 0) {
            logger.error("Could not obtain the full text for: " + url);
        }
        return fullText;
    }

    public String fullText(String url){
        String text = null;

        // Timing covers both branches; for example, 1500 ms elapsed logs took(sec) = 1.5.
        long start = System.currentTimeMillis();

        if (url != null) {
            // The extension check ignores case, so .PDF also goes to PDFBox, but a query string
            // after .pdf sends the URL to textContent.
            if (url.toLowerCase().endsWith(".pdf")) {
                text = pdfText(url);
            } else {
                text = textContent(url);
            }
        }

        long end = System.currentTimeMillis();
        logger.info("took(sec) = "+((float)(end-start)/1000.0));

        return text;
    }

    protected String textContent(String url){
        StringBuffer buff = new StringBuffer();

        URL u = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            u = new URL(url);
            is = u.openConnection().getInputStream();
            // No charset is given, so bytes are decoded with the platform default.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            String line = null;
            // readLine strips line terminators and none are added back, so "a\nb" becomes "ab".
            while ((line = br.readLine())!=null){
                buff.append(line);
            }
        } catch (Exception e) {
            logger.error("textContent(..): could not get the contents with url = "+url+", message = "+e.getMessage());
            e.printStackTrace();
        } finally {
            // An IOException from one close skips the closes after it in this block.
            try {
                if (br != null) br.close();
                if (isr != null) isr.close();
                if (is != null) is.close();
            } catch (IOException ie){
                ie.printStackTrace();
            }
        }

        // Never null; after a failure, the lines read before the exception are still returned.
        return buff.toString();
    }

    /**
     * Returns null on any failure, including the rethrown CryptographyException.
     */
    protected String pdfText(String url) {
        String text = null;

        logger.info("Obtaining the contents for: "+url);

        PDDocument document = null;
        COSDocument cosDoc = null;
        try {
            URL u = new URL(url);
            document = PDDocument.load(u);
            // A CryptographyException from decrypt is logged and rethrown to the outer catch,
            // which leaves text null.
            if (document.isEncrypted()) {
                try {
                    document.decrypt("");
                } catch (CryptographyException e) {
                    logger.error("Document is encrypted with a password.");
                    throw e;
                }
            }

            PDFTextStripper stripper = new PDFTextStripper();
            cosDoc = document.getDocument();
            // Text is stripped from a second PDDocument that wraps the same COSDocument; cosDoc is
            // kept so closeDocuments can close it.
            text = stripper.getText(new PDDocument(document.getDocument()));

            logger.info("Obtained the contents for: "+url);
            if (text != null) {
                logger.info("The content length = " + text.length());
            }
            logger.debug("text = "+text);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDocuments(cosDoc, document);
        }
        return text;
    }

    /**
     * Each close has its own try, so a failure closing cosDoc does not stop document from being
     * closed.
     */
    protected void closeDocuments(COSDocument cosDoc, PDDocument document) {
        if (cosDoc != null) {
            try {
                cosDoc.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if (document != null) {
            try {
                document.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
