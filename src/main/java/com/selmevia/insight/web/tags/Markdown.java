/*
 * JSP tag that renders Markdown to HTML with flexmark, from the value attribute when it is set and
 * otherwise from the tag body. With a value, doStartTag writes the HTML at once. Without one, it
 * asks for a buffered body, which doEndTag renders. hardBreaks switches to a parser and renderer
 * built per call that turn soft line breaks into br tags and percent-encode URLs.
 */
package com.selmevia.insight.web.tags;

import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;

import org.apache.taglibs.standard.tag.common.core.OutSupport;

public class Markdown extends OutSupport
{

    /**
     * When true, single newlines in the source are rendered as <br/>.
     */
    private boolean hardBreaks = false;

    public int doStartTag() throws JspTagException
    {
        try
        {
            String input;

            if (value != null)
            {
                input = String.valueOf(value);
            } else
            {
                // the body is read in doEndTag, once the container has buffered it
                bodyContent = null;
                return EVAL_BODY_BUFFERED;
            }

            String html = renderMarkdown(input,hardBreaks);

            JspWriter out = pageContext.getOut();

            out.write(html);

            return EVAL_PAGE;
        }
        catch (IOException e)
        {
            throw new JspTagException(e);
        }
    }

    /**
     * Default parser and renderer shared across calls when hardBreaks is off.
     */
    private static final Parser DEFAULT_PARSER = Parser.builder().build();
    private static final HtmlRenderer DEFAULT_RENDERER = HtmlRenderer.builder().build();

    /**
     * Null or empty input renders as an empty string.
     */
    private String renderMarkdown(String markdown, boolean hardBreaks)
    {
        if (markdown == null || markdown.isEmpty())
        {
            return "";
        } else
        {
            if (!hardBreaks)
            {
                Node doc = DEFAULT_PARSER.parse(markdown);

                return DEFAULT_RENDERER.render(doc);
            } else
            {
                // Options are built per call to set the soft break; e.g. "a\nb" renders as a<br/>b
                // instead of a plain newline inside one paragraph.
                MutableDataSet opts = new MutableDataSet();
                if (hardBreaks)
                {
                    opts.set(HtmlRenderer.SOFT_BREAK, "<br/>");
                }
                Parser parser = Parser.builder(opts).build();
                HtmlRenderer.Builder rb = HtmlRenderer.builder(opts).percentEncodeUrls(true);
                HtmlRenderer renderer = rb.build();
                Node doc = parser.parse(markdown);

                return renderer.render(doc);
            }
        }
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void setHardBreaks (boolean doit)
    {
        this.hardBreaks = doit;
    }

    @Override
    public int doEndTag() throws JspTagException
    {
        try
        {
            // The buffered body is rendered only when no value was given; with a value, the output
            // was already written in doStartTag.
            if (value == null && bodyContent != null)
            {
                pageContext.getOut().write(renderMarkdown(bodyContent.getString(), hardBreaks));
            }
            return SKIP_BODY;
        }
        catch (IOException e)
        {
            throw new JspTagException(e);
        }
    }

}
