/*
 * Builds a canonical link to a thumbnail listing. It first picks the domain and application
 * context, either from the configured canonical server address or from the current request. It
 * then picks a collection abbreviation and fills in sort, page size and offset when they are
 * missing. The who/what/where/when (W4) terms from the value URL and the addition text are merged
 * into one slashed path. All of this, with the Spring message source, goes to
 * InsightWebUtils.constructCanonicalThumbnailUrl; the tag setters fill the fields that
 * constructUrl reads, and resetFields clears them.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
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

public class CanonicalThumbnailURL extends BaseURLTag {

  private static final Logger LOG = Logger.getLogger(CanonicalThumbnailURL.class.getName());

  /**
   * Source URL whose W4 terms come first in the output path; both setValue and setUrl write it.
   */
  protected String url;
  protected String pageSize;
  protected String offset;
  protected String query;
  protected String sort;
  /**
   * No setter writes this; constructUrl sets it again on each call from the collections in
   * context.
   */
  protected String cic;
  protected String canonicalServerAddress;
  /**
   * Extra URL text whose W4 terms are appended after those taken from url.
   */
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

  @Override
  protected String constructUrl() {
    String domain = "";
    String appContext = "";

    HttpServletRequest request = getRequest();

    List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
    // An abbreviation is used only when exactly one collection is in context; with none or
    // several, cic is empty.
    if ((mcs != null) && (mcs.size() == 1)) {
      cic = mcs.get(0).getAbbreviatedName();
    } else {
      cic = "";
    }

    // With no canonical address, the link uses the running application's context and its
    // non-secure domain.
    if ((canonicalServerAddress == null) || (canonicalServerAddress.length() == 0)) {
      appContext = getApplicationContext();
      domain = getNonSecureDomain();
    } else {
      if ((canonicalServerAddress.length() > 0) && (canonicalServerAddress.indexOf("/") < 0)) {
        domain = "http://" + canonicalServerAddress; //$NON-NLS-1$
        appContext = ""; //$NON-NLS-1$

        // With a bare host, cic takes the first collection's abbreviation even when several
        // collections are in context.
        if ((mcs != null) && !mcs.isEmpty()) {
          cic = mcs.get(0).getAbbreviatedName();
        }
      } else {
        domain = "http://" + canonicalServerAddress.substring(0, canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
        appContext = canonicalServerAddress.substring(canonicalServerAddress.indexOf("/")); //$NON-NLS-1$
      }
    }

    // The request must carry a Spring RequestContext under "rc"; the message source bean comes
    // from its web application context.
    RequestContext rc = (RequestContext) request.getAttribute("rc");
    WebApplicationContext wac = rc.getWebApplicationContext();
    MessageSource ms = (MessageSource) wac.getBean("messageSource");

    // A sort is derived only when none was given, using the first collection's default sort
    // fields.
    if (sort == null || sort.length() == 0) {
      List<MediaField> fields = null;
      if ((mcs != null) && !mcs.isEmpty()) {
        fields = mcs.get(0).getDefaultCollectionSortFields(4);
      } else {
        sort = ""; //$NON-NLS-1$
      }

      if (fields != null) {
        String sortFieldListValue = null;
        String sortFieldsValue = null;
        // Field names are joined with commas, e.g. fields a and b give "a,b", which is then
        // URL-encoded as "a%2Cb".
        for (MediaField f : fields) {
          if (sortFieldListValue == null) {
            sortFieldListValue = f.getFieldName();
          } else {
            sortFieldListValue += "," + f.getFieldName();
          }
        }

        // If the field list is empty, nothing is joined and sort keeps its prior null or empty
        // value.
        if (sortFieldListValue != null) {
          try {
            sort = URLEncoder.encode(sortFieldListValue, "UTF-8");
          } catch (Exception e) {
            sort = "";
          } 
        }
      }
    }

    String output = ""; //$NON-NLS-1$

    try {
      // Each W4 list from url is UTF-8 decoded; decode leaves out any value that fails to decode.
      ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
      ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
      ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
      ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));

      String params = ""; //$NON-NLS-1$
      if (addition != null) {
        params = UrlUtils.stripParameter(addition, MediaField.W4Type.WHAT.getDisplayName().toLowerCase());
        params = UrlUtils.stripParameter(params, MediaField.W4Type.WHO.getDisplayName().toLowerCase());
        params = UrlUtils.stripParameter(params, MediaField.W4Type.WHERE.getDisplayName().toLowerCase());
        params = UrlUtils.stripParameter(params, MediaField.W4Type.WHEN.getDisplayName().toLowerCase());
        params = UrlUtils.getParams(params);
      }

      String fixed = UrlUtils.getSlashedUrl(addition);
      ArrayList<String> addwho = decode(UrlUtils.getWhoListFromURL(fixed));
      ArrayList<String> addwhat = decode(UrlUtils.getWhatListFromURL(fixed));
      ArrayList<String> addwhere = decode(UrlUtils.getWhereListFromURL(fixed));
      ArrayList<String> addwhen = decode(UrlUtils.getWhenListFromURL(fixed));

      // Terms from addition go after those from url, so url's terms keep the leading positions in
      // each list.
      who.addAll(addwho);
      what.addAll(addwhat);
      where.addAll(addwhere);
      when.addAll(addwhen);

      output = UrlUtils.createSlashedW4String(who, what, where, when);

      // A trailing slash is dropped and a leading one added only when there are terms, so "who/x/"
      // becomes "/who/x" and no terms give "".
      if (output.endsWith("/")) { //$NON-NLS-1$
        output = output.substring(0, output.length() - 1);
      }

      if (output.length() > 0) {
        output = "/" + output;
      }
    } catch (UnsupportedEncodingException e) {
      LOG.log(Level.WARNING, "Could not decode W4 terms for canonical thumbnail URL", e);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Could not build W4 terms for canonical thumbnail URL", e);
    }

    // A missing page size falls back to the session's page size; a missing offset starts at "0".
    if (pageSize == null || pageSize.length() == 0) {
      pageSize = SessionManager.getPageSize(request).toString();
    }

    if (offset == null || offset.length() == 0) {
      offset = "0";
    }

    return InsightWebUtils.constructCanonicalThumbnailUrl(domain, appContext, output, ms, offset, pageSize, sort, query,
                                                          cic);
  }

  @Override
  protected void resetFields() {
    // Clearing these fields makes the next constructUrl recompute cic and the defaults for page
    // size, offset and sort.
    url = null;
    pageSize = null;
    offset = null;
    sort = null;
    cic = null;
  }

  public void setCanonicalServerAddress(String address) {
    this.canonicalServerAddress = address.replaceFirst("http://", "").replaceFirst("https://", ""); //$NON-NLS-1$
  }

  /**
   * UTF-8 decodes each value in order into a new list; a value that throws
   * UnsupportedEncodingException is left out.
   */
  private ArrayList<String> decode(ArrayList<String> list) {
    ArrayList<String> returnList = new ArrayList<>();

    for (String value : list) {
      try {
        returnList.add(URLDecoder.decode(value, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
      }
    }

    return returnList;
  }
}
