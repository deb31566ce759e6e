/*
 * JSP tag that builds a canonical thumbnail-page URL from page size, offset, sort, query, the
 * collection in context, and the who/what/where/when terms of url and addition, leaving out facet
 * parameters. constructUrl first resolves the domain and application context, taking them from
 * canonicalServerAddress when it is set. It then picks a validated or default sort and rebuilds
 * the W4 path. Finally InsightWebUtils assembles the URL, validates it against the collections in
 * context, and UrlUtils sanitizes it. resetFields clears url, page size, offset, sort and cic.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

/**
 * This URL class behaves like the regular URL class except that it does NOT put in parameters for the
 * current Facets.  Canonicals are used in thumbnail pages and they should only contain values
 * for page size, offset, sort, query and the collection in context.
 */
public class CanonicalThumbnailURL extends BaseURLTag {

    private static final Logger LOG = Logger.getLogger(CanonicalThumbnailURL.class.getName());

    protected String url;
    protected String pageSize;
    protected String offset;
    protected String query;
    protected String sort;
    /**
     * Abbreviated name of the collection in context, recomputed on every constructUrl call.
     */
    protected String cic;
    /**
     * Host, optionally followed by a path, with any http or https prefix removed by its setter.
     */
    protected String canonicalServerAddress;
    /**
     * Extra slashed path whose W4 terms are appended after those of url.
     */
    protected String addition;

    /**
     * Sets the same field as setUrl.
     */
    public void setValue(String value)
    {
	url = value;
    }
    
    public void setAddition(String addition)
    {
    	this.addition = addition;
    }
    
    public void setPageSize(String pageSize)
    {
	this.pageSize = pageSize;
    }
    
    public void setOffset(String offset)
    {
	this.offset = offset;
    }

    public void setSort(String sort)
    {
	this.sort = sort;
    }
    
    public void setQuery(String query)
    {
	this.query = query;
    }
    
    public void setUrl(String url)
    {
        this.url = url;
    }
    
    protected String constructUrl() {
        String domain = "";
        String appContext = "";
        HttpServletRequest request = getRequest();

        // Default CIC to something
        List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
        // Only exactly one collection in context sets cic; zero or several leave it empty.
        if (mcs != null && mcs.size() == 1)
            cic = mcs.get(0).getAbbreviatedName();
        else
            cic = "";

        // Without a canonical server address, the domain and context come from the current
        // request.
        if (canonicalServerAddress == null || (canonicalServerAddress.length() == 0)) {
            appContext = getApplicationContext();
            domain = getSchemeAndDomain(request);
        } else {
            if (canonicalServerAddress.length() > 0 && canonicalServerAddress.indexOf("/") < 0) {
                domain = "http://" + canonicalServerAddress;
                appContext = "";
                
                if (mcs != null && (!mcs.isEmpty()))
                    cic = mcs.get(0).getAbbreviatedName();
            } else {
                domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/"));
                appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/"));
            }
        }

        // Requires a RequestContext under the request attribute rc; its messageSource bean is
        // passed to the URL builder.
        RequestContext rc = (RequestContext) request.getAttribute("rc");
        WebApplicationContext wac = rc.getWebApplicationContext();
        MessageSource ms = (MessageSource) wac.getBean("messageSource");
     
	// Deal with the different sorts of canonical options. 
	if (sort != null && sort.length() != 0) {
	    // If they passed in sort then make sure it's valid
            try  {
                if (sort != null)  {
                    // A given sort is URL-decoded, split on commas, and reduced to the fields that
                    // getValidatedSortFields accepts for the collections in context.
                    sort = URLDecoder.decode(sort, "UTF-8");
                }
            }  catch (UnsupportedEncodingException e1) {
               e1.printStackTrace();
            }

            List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
            sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
        } else {
	    // Otherwise use the default sort fields of the single collection in context
	    // for the href's canonical.
	    
	    List<MediaField> fields = null;
	// Without a sort, only a single collection in context supplies default sort fields; otherwise
	// sort becomes empty.
	if (mcs != null && (!mcs.isEmpty()) && mcs.size() == 1)
            fields = mcs.get(0).getDefaultCollectionSortFields(4);
	else
	    sort = "";

	    if (fields != null) {
		String sortFieldListValue = null;
		String sortFieldsValue = null;
      		// Field names are joined with commas and URL-encoded; e.g. fields title and date give
      		// title%2Cdate.
      		for (MediaField f : fields) {
        	    if (sortFieldListValue == null)
          		sortFieldListValue = f.getFieldName();
        	    else
          		sortFieldListValue += "," + f.getFieldName();
      		}
      		if (sortFieldListValue != null )
        	    try  
	            {
          		sort = URLEncoder.encode(sortFieldListValue, "UTF-8");		  
       		    } catch (Exception e)
                    { sort = ""; }
	     }				     		
    	}			
	
	// Clean up our slashes
        String output = "";
        try {
            // The term lists taken from url are decoded; decode keeps any value with a malformed
            // escape as it is.
            ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
            ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
            ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
            ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));
            
            // addition is converted to slashed form first, and its terms are appended after the
            // url terms in each category.
            if(addition != null && addition.length() > 0) {
	            String fixed = UrlUtils.getSlashedUrl(addition);
	            ArrayList<String> addwho = decode(UrlUtils.getWhoListFromURL(fixed));
	            ArrayList<String> addwhat = decode(UrlUtils.getWhatListFromURL(fixed));
	            ArrayList<String> addwhere = decode(UrlUtils.getWhereListFromURL(fixed));
	            ArrayList<String> addwhen = decode(UrlUtils.getWhenListFromURL(fixed));
				who.addAll(addwho);
				what.addAll(addwhat);
				where.addAll(addwhere);
				when.addAll(addwhen);            
            }
            
            output = UrlUtils.createSlashedW4String(who, what, where, when);
            
            // The trailing slash is dropped and one leading slash added, so a non-empty result
            // starts with / and an empty one stays empty.
            if(output.endsWith("/")) {
            	output = output.substring(0, output.length()-1);
            }
            
            if(output.length() > 0) {
            	output = "/" + output;
            }

        } catch (UnsupportedEncodingException e) {
            // On failure the error is logged and the URL is built without the W4 path.
            LOG.log(Level.WARNING, "Could not decode W4 terms for canonical thumbnail URL", e);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Could not build W4 terms for canonical thumbnail URL", e);
        }
        
        // A missing page size falls back to the session's page size, which may stay null; a
        // missing offset becomes 0.
        if (pageSize == null || pageSize.length() == 0) {
        	pageSize = (SessionManager.getPageSize(request)==null) ? null : SessionManager.getPageSize(request).toString();
        }
        if(offset==null || offset.length()==0){
            offset = "0";                    
        }
        String toReturn = InsightWebUtils.constructCanonicalThumbnailUrl(domain, appContext, output, ms, offset, pageSize, sort, query, cic);

        // Do the final validation here, and make sure we clean out any additional stuff in the query that isn't legal
        // for a regular search request
        toReturn = InsightWebUtils.validateParameters(mcs, toReturn);

        // Sanitize the final URL
        toReturn = UrlUtils.sanitize(toReturn);

        return toReturn;
    }


    /**
     * Clears only the fields listed here; query, addition and canonicalServerAddress keep their
     * values.
     */
    protected void resetFields() 
    {
        url = null;
	    pageSize = null;
   	offset = null;
        sort = null;
        cic = null;
    }    

    /**
     * serverAddress must not be null, since replaceFirst is called on it.
     */
    public void setCanonicalServerAddress(String serverAddress)
    {
        // Remove the protocol prefix if it exists, since the domain gets its own "http://" prefix later
        canonicalServerAddress = serverAddress.replaceFirst("http://","").replaceFirst("https://","");
    }

    /**
     * Returns a new list of the decoded values in the same order; e.g. "a%20b" becomes "a b",
     * while "100%" is malformed and stays "100%".
     */
    private ArrayList<String> decode(ArrayList<String> list) {
        ArrayList<String> returnList = new ArrayList<String>();

        for (String value : list) {

            try {
                returnList.add(URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            } catch (IllegalArgumentException iae) {
                // Malformed escape sequence; keep the raw value.
                returnList.add(value);
            }

        }

        return returnList;
    }  
}
