package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.W4SearchFieldValue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class MediaSearchUtils { 
    /**
     * Returns true at the first non-null entry whose operator equals op; a null list, a null op,
     * or a list holding only nulls gives false.
     */
    public static boolean containsOperation(List<W4SearchFieldValue> searchFieldValues, SearchFieldValue.Operator op) {
        
        if (searchFieldValues != null && op != null) {
            for (W4SearchFieldValue sfv : searchFieldValues) {
                if (sfv != null) {
                    if (op.equals(sfv.getOperator())) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Adds sort fields in the order their names appear in the comma-separated string, so
     * "date,Title" adds the field matching "date" before the one matching "Title"; names with no
     * matching field are dropped without error.
     */
    public static void addSortFieldsToSeachCriteria(String fieldNames, MediaSearchCriteria searchCriteria, Collection<MediaField> mediaFields) {
        if (fieldNames != null) {
            // Commons Lang split merges adjacent separators, so "a,,b" yields just "a" and "b".
            String [] split = StringUtils.split(fieldNames, ",");
            
            for (String fieldName : split) {
                if (StringUtils.isNotEmpty(fieldName)) {
                    MediaField mf = findMediaField(fieldName, mediaFields);
                    
                    if (mf != null) {
                        searchCriteria.addSortField(mf);
                    }
                }
            }
        }
    }
    
    /**
     * Matches names case-insensitively and returns the first match, so with duplicate names the
     * earlier one in the collection's iteration order wins; returns null when nothing matches or
     * the collection is null.
     */
    protected static MediaField findMediaField(String fieldName, Collection<MediaField> mediaFields) {
        if (mediaFields != null) {
            for (MediaField mf : mediaFields) {
                if (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
                    return mf;
                }
            }
        }
        
        return null;
    }
    
    public static void addFacetsToSeachCriteria(HttpServletRequest request, MediaSearchCriteria searchCriteria) {
        // getRequestURI leaves out the query string, so only facet values in the URL path are
        // picked up.
        String url = request.getRequestURI();
        addFacetsToSeachCriteria(url, searchCriteria);
    }
    
    public static void addFacetsToSeachCriteria(String url, MediaSearchCriteria searchCriteria) {
        // Decode all
        ArrayList<String> who = decode(UrlUtils.getWhoListFromURL(url));
        ArrayList<String> what = decode(UrlUtils.getWhatListFromURL(url));
        ArrayList<String> where = decode(UrlUtils.getWhereListFromURL(url));
        ArrayList<String> when = decode(UrlUtils.getWhenListFromURL(url));

        // The flag is set to false explicitly, so criteria reused from an earlier call are reset;
        // it reflects only whether the URL held values, even if none of them parse below.
        if(CollectionUtils.isNotEmpty(who) || CollectionUtils.isNotEmpty(what)|| CollectionUtils.isNotEmpty(where) || CollectionUtils.isNotEmpty(when)) {
            searchCriteria.setW4FilteredSearch(true);
        }else {
            searchCriteria.setW4FilteredSearch(false);
        }
        
        // parse each who value into a search string value and add it as a filter
        for(String s : who) {
            // Slashes are restored after URL decoding, so "a____b" becomes "a/b", and a literal
            // "____" that arrived percent-encoded also turns into a slash.
            SearchStringValue ssv = new SearchStringValue(unescapeForwardSlashes(s));
            
            // parse
            if(ssv.parse(true)) {
                // Each facet is added with EQUALS and AND, so all facets across the four types
                // must hold together; values whose parse returns false are skipped silently.
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHO, ssv, SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }
        
        // Same handling as the who values, tagged as WHAT.
        for(String s : what) {
            SearchStringValue ssv = new SearchStringValue(unescapeForwardSlashes(s));
            
            // parse
            if(ssv.parse(true)) {
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHAT, ssv, SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }
        
        // Same handling, tagged as WHERE.
        for(String s : where) {
            SearchStringValue ssv = new SearchStringValue(unescapeForwardSlashes(s));
            
            // parse
            if(ssv.parse(true)) {
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHERE, ssv, SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }
        
        // Same handling, tagged as WHEN.
        for(String s : when) {
            SearchStringValue ssv = new SearchStringValue(unescapeForwardSlashes(s));
            
            // parse
            if(ssv.parse(true)) {
                searchCriteria.add(new W4SearchFieldValue(MediaField.W4Type.WHEN, ssv, SearchFieldValue.Operator.EQUALS, SearchFieldValue.Condition.AND));
            }
        }
    }
    
    
    private static String unescapeForwardSlashes(String value) {
    	// Exactly four underscores stand for one slash.
    	return StringUtils.replace(value, "____", "/");
    }

    /**
     * Builds a new list in the input order, decoding each value as UTF-8, so "%2F" becomes "/" and
     * "+" becomes a space.
     */
    public static ArrayList<String> decode(ArrayList<String> list) {
        ArrayList<String> returnList = new ArrayList<String>();
        
        for(String value : list) {
            try {
                returnList.add(URLDecoder.decode(value,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
            	
            }
            catch(IllegalArgumentException iae){
            	// A malformed escape such as "%zz" makes URLDecoder throw, and the raw value is
            	// kept unchanged instead of being lost.
            	returnList.add(value);
            }
        }
        
        return returnList;
    }
}
