/*
 * Builds an absolute canonical URL for a thumbnail listing from tag attributes and session state.
 * constructUrl resolves domain and context the same way as the detail tag and derives cic from the
 * collections in context. It then chooses or validates the sort fields and merges the who, what,
 * where and when segments of url and addition into a slashed path. Page size and offset get
 * defaults when missing, and everything goes to InsightWebUtils before the result is decoded and
 * sanitized. The method writes cic, sort, pageSize and offset back into fields, which resetFields
 * clears between uses.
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

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class CanonicalThumbnailURL extends BaseURLTag {
	
	/**
	 * Source URL whose path segments are parsed; both setValue and setUrl assign it.
	 */
	protected String url; 
	protected String pageSize; 
	protected String offset; 
	protected String query;
	protected String sort;
	protected String cic;
    protected String canonicalServerAddress;
	protected String addition;
	
	public void setValue(String value) {
		this.url = value;
	}
	
	public void setAddition(String addition) {
		this.addition = addition;
	}
	
	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}
	
	public void setOffset(String offset) {
		this.offset = offset;
	}
	
	public void setSort(String sort) {
		this.sort = sort;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	protected String constructUrl() {
        String domain = "";
        String appContext = "";
		HttpServletRequest request = getRequest();
		
		//CIC
		List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
		// cic is set only when exactly one collection is in context; a null list, an empty list or
		// several collections give an empty cic.
		if (mcs == null || mcs.size() != 1)
			cic = "";
		else {
			cic = mcs.get(0).getAbbreviatedName();
		}
		
	    if (canonicalServerAddress == null || canonicalServerAddress.length() == 0) {
	        appContext = getApplicationContext();
            domain = getNonSecureDomain();
	    } else {
            if (canonicalServerAddress.length() > 0 && canonicalServerAddress.indexOf("/") < 0) {
                domain = "http://" + canonicalServerAddress;
                appContext = "";
                // For a bare-host canonical address, the first collection's abbreviated name is
                // used even when several collections are in context.
                if (mcs != null && !mcs.isEmpty())
                    cic = mcs.get(0).getAbbreviatedName();
                
            } else {
                domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/"));
                appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/"));
            }
	    }
		
		RequestContext rc = (RequestContext)request.getAttribute("rc");
		WebApplicationContext wac = rc.getWebApplicationContext();
		MessageSource ms = (MessageSource) wac.getBean("messageSource");
		
		//SORT
		if (sort == null || sort.length() == 0) {
			
			//get the sort fields from the collection
			List<MediaField> fields = null;
			if (mcs == null || mcs.isEmpty() || mcs.size() != 1)
				sort = "";
			else
				fields = mcs.get(0).getDefaultCollectionSortFields(4);
			
			String sortFieldListValue = null;
			String sortFieldsValue = null;
			if (fields != null) {
				// Field names are joined with commas, so fields "title" and "date" give
				// "title,date", which is URL-encoded to "title%2Cdate".
				for (MediaField f : fields) {
					if (sortFieldListValue == null) {
						sortFieldListValue = f.getFieldName();
					} else {
						sortFieldListValue += "," + f.getFieldName();
					}
				}
				if (sortFieldListValue != null) {
					try {
						sort = URLEncoder.encode(sortFieldListValue, "UTF-8");
					} catch (Exception e) {
						// An encoding failure falls back to no sort.
						sort = "";
					}
				}
			}
		} else {
			// A supplied sort is decoded, split on commas, and filtered by InsightCoreUtils
			// against the collections in context.
			try {
				if(sort != null){
					sort = URLDecoder.decode(sort, "UTF-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			List<String> paramList = ParsingUtils.splitToArrayList(sort, ",");
			sort = InsightCoreUtils.getValidatedSortFields(paramList, mcs);
		}

		//w4
		String output = "";
		try {
			// Each list is parsed from url and UTF-8 decoded element by element; any exception
			// before the string is built leaves the path empty.
			ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
			ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
			ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
			ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));
		
			// Segments from addition are converted by getSlashedUrl first and then appended after
			// those from url in each of the four lists.
			if (addition != null && addition.length() > 0) {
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
			// Drops a trailing slash and adds a leading one, so "a/b/" becomes "/a/b"; an empty
			// result stays empty.
			if (output.endsWith("/")) {
				output = output.substring(0, output.length() - 1);
			}
			if (output.length() > 0) {
				output = "/" + output;
			}

		} catch (UnsupportedEncodingException e) {
			//do nothing
		} catch (Exception e) {
			//do nothing
		}
		
		//PAGESIZE
		if (pageSize == null || pageSize.length() == 0) {
			// The default page size comes from the session through SessionManager.
			pageSize = SessionManager.getPageSize(request).toString();
		}
		
		//OFFSET
		if (offset == null || offset.length() == 0) {
			// Offset defaults to the text "0".
			offset = "0";
		}
		
		String toReturn = InsightWebUtils.constructCanonicalThumbnailUrl(domain, appContext, output, ms, offset, pageSize, sort, query, cic);
		toReturn = UrlUtils.decodeAndSanitize(toReturn);
		return toReturn;
	}

	/**
	 * Clears the per-use state so the next use recomputes cic and sort and falls back to the
	 * default page size and offset.
	 */
	@Override
	protected void resetFields() {
		url = null;
		pageSize = null;
		offset = null;
		sort = null;
		cic = null;
	}

    public void setCanonicalServerAddress(String address) {
        canonicalServerAddress = address.replaceFirst("http://", "").replaceFirst("https://", "");
    }

	/**
	 * Returns a new list of UTF-8 decoded values; an element that raises
	 * UnsupportedEncodingException is left out.
	 */
	private ArrayList<String> decode(ArrayList<String> list) {
		ArrayList<String> returnList = new ArrayList<String>();
		for (String value : list) {
			try {
				returnList.add(URLDecoder.decode(value,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return returnList;
	}

}
