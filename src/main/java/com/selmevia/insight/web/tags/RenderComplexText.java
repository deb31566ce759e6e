package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.UrlValidator;

/**
 * <p>
 * Parses a String of text and transforms in a user's browser in to
 * clickable links when appropriate.
 * </p>
 */
public class RenderComplexText
    extends TagSupport
{
    // constants

    protected static final long serialVersionUID = 8263930289308387494L;

    protected static final String DEFAULT_SUFFIX = "&#133;";

    protected static final String FORCE_BREAK_DELIMETER = " ";

    protected static final String[] HTML_ANCHOR_PREFIXES = new String[] { "<a " };

    protected static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[] { "http", "https", "ftp" });

    // fields

    protected String value;

    protected int maxWordLength = 20;

    protected String suffix = DEFAULT_SUFFIX;

    // supported tag methods

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
     */
    public int doStartTag()
    {
        try
        {
            pageContext.getOut().print(renderText());

            return (SKIP_BODY);
        }
        catch (Exception e)
        {
            throw (new Error(e.fillInStackTrace()));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
     */
    public int doEndTag()
    {
        resetFields();

        return (SKIP_BODY);
    }

    // sub-methods

    /**
     * Renders the text with anchor tags for embedded HTML anchors and URLs,
     * truncated anchor display text, or preformatted breaks for proper word wrapping.
     * 
     * @return the rendered text
     */
    protected String renderText()
    {
        // some of the references can be HTML encoded or Latin-1. call a function that checks for
        // this and fixes it, before escaping, so that decoded markup is escaped too.
        String temp = replaceNewLine(StringEscapeUtils.escapeHtml(InsightWebUtils.constructDecodedString(value)));

        StringBuilder toReturn = new StringBuilder();

        if (temp != null)
        {
            if (isAnchor(value))
            {
                toReturn.append(temp);
            }
            else
            {
                temp = temp.replaceAll("<br/>", " <br/> ");
                temp = temp.replaceAll("<BR/>", " <br/> ");
                String[] words = StringUtils.split(temp);

                for (String word : words)
                {
                    if (word != null)
                    {
                        if (isUri(word))
                        {
                            toReturn.append(renderAsAnchor(word, word));
                        }
                        else if ((word.length() > maxWordLength) && (!word.contains("href=")))
                        {
                            toReturn.append(forceWordBreaks(word + " "));
                        }
                        else
                        {
                            toReturn.append(word + " ");
                        }
                    }
                }
            }
        }

        String str = toReturn.toString();

        // we have to do another search/replace for the (escaped) anchor tags in the string
        Pattern p = Pattern.compile("&lt;a(\\s+)href=(\\S+?)((?:\\s.*?)?)&gt;(.+?)&lt;/a&gt;", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);

        while (m.find())
        {
            String href = m.group(2).replace("&quot;", "");
            if (isUri(href))
            {
                str = str.replace(m.group(0), renderAsAnchor(href, m.group(4)));
            }
        }

        return (str);
    }

    /**
     * @param s - the original string
     * @return - copy of the orignal string, with any type of newline characters replaced with html newline characters
     */
    protected String replaceNewLine(String s)
    {
        if (s == null)
        {
            return null;
        }
        // matches all types of newlines (use individual tags too, so we don't pick up other stuff)
        Pattern p = Pattern.compile("\r\n|\n|\r|\\u0085|\\u2028|\\u2029");
        Matcher t = p.matcher(s);
        return t.replaceAll("<br/>");
    }

    /**
     * Inserts a space every maxWordLength characters
     * 
     * @param word
     * @return the word with breaks inserted
     */
    protected String forceWordBreaks(String word)
    {
        StringBuilder toReturn = new StringBuilder();
        int index = 0;

        while (index + maxWordLength < word.length())
        {
            toReturn.append(word.substring(index, index + maxWordLength));
            toReturn.append(" ");
            index += maxWordLength;
        }

        if (index < word.length())
        {
            toReturn.append(word.substring(index));
        }

        return (toReturn.toString());
    }

    /**
     * Renders an anchor tag for the given href and display text; display text longer than
     * maxWordLength is truncated and shown in full as the title.
     * 
     * @return the anchor tag, or an empty string if href is null
     */
    protected String renderAsAnchor(String href, String displayText)
    {
        StringBuilder toReturn = new StringBuilder();

        if (href != null)
        {
            toReturn.append("<a target=\"_blank\"");

            // the anchor
            toReturn.append(" href=\"");
            toReturn.append(StringUtils.trim(href));
            toReturn.append("\"");

            // the display text
            if (displayText.length() > maxWordLength)
            {
                toReturn.append(" title=\"");
                toReturn.append(displayText);
                toReturn.append("\">");
                toReturn.append(displayText.substring(0, maxWordLength - 1));
                toReturn.append(suffix);
            }
            else
            {
                toReturn.append(">");
                toReturn.append(displayText);
            }

            toReturn.append("</a>");
        }

        return (toReturn.toString());
    }

    /**
     * Returns true if the value is a valid http, https or ftp URL.
     * 
     * @param value
     * @return
     */
    protected boolean isUri(String value)
    {
        if ((value != null) && URL_VALIDATOR.isValid(value))
        {
            return (true);
        }

        return (false);
    }

    /**
     * Returns true if the trimmed value starts with the text '&lt;a ', ignoring case
     * 
     * @param value
     * @return
     */
    protected boolean isAnchor(String value)
    {
        if ((value != null) && ParsingUtils.startsWithIgnoreCaseTrim(value, HTML_ANCHOR_PREFIXES))
        {
            return (true);
        }

        return (false);
    }

    /**
     * Reset fields
     */
    protected void resetFields()
    {
        value = null;
        suffix = DEFAULT_SUFFIX;
    }

    // setters

    /**
     * Required
     * 
     * @param value
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Optional. Default is 20
     * 
     * @param maxWordLength
     */
    public void setMaxWordLength(int maxWordLength)
    {
        this.maxWordLength = maxWordLength;
    }

    /**
     * Optional. Default is DEFAULT_SUFFIX
     * 
     * @param suffix
     */
    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }
}
