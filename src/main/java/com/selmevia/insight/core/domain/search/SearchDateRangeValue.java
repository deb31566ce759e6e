/*
 * Turns a search value of the form "start...end" into a start Date and an end Date. Each side goes
 * through parseDate. parseDate reads an upper-case T/Z timestamp as UTC and otherwise tries the
 * calendar patterns and then a bare year. An end given as a bare year is moved to the last
 * millisecond of that year. Equality rests on the two dates alone.
 */
package com.selmevia.insight.core.domain.search;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;

public class SearchDateRangeValue extends SearchValue {

	public final static String RANGE_DELIMIETER = "...";
	protected final static String RANGE_DELIMIETER_REGEX = "\\.\\.\\.";
	
	protected final static String[] DATE_PATTERNS = new String[]{"MM/dd/yyyy", "dd MMM yyyy","MM/dd/yyyy HH:mm:ss","MM/dd/yyyy hh:mm:ss aa", "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd hh:mm:ss aa", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd't'HH:mm:ss'z'"};

	protected final static String[] YEAR_PATTERNS = new String[]{"yyyy"};
	
	protected Date start;
	protected Date end;
	
	public SearchDateRangeValue(String value, SearchFieldValue.Condition condition) {
		super(value, condition);
	}
	
	public SearchDateRangeValue(String value) {
		super(value);
	}

	@Override
	public boolean parse() {	
		boolean success = false;
		if(StringUtils.isNotEmpty(value)) {
			if(!StringUtils.contains(value, RANGE_DELIMIETER)) {
				return false;
			}
			
			// String.split drops trailing empty parts, so "1999..." yields one part and reads like
			// "1999...1999". "..." alone yields no parts and fails.
			String[] split = StringUtils.strip(value).split(RANGE_DELIMIETER_REGEX);
			try {
				if(split.length == 1) {
				    //A single date is used for both ends of the range
				    start = parseDate(StringUtils.strip(split[0]), true);
				    end = parseDate(StringUtils.strip(split[0]), false);
				    success = true;
				} else if(split.length == 2) {
				    start = parseDate(StringUtils.strip(split[0]), true);
				    end = parseDate(StringUtils.strip(split[1]), false);
				    success = true;
				} else {
				    if(log.isDebugEnabled()) {
				        log.debug("Unable to parse date range: [" + value + "]");
				    }
				}
				
			} catch(ParseException e) {
				success = false;
			}
		}
		
		return success;
	}

	public Date parseDate(String value, boolean start) throws ParseException {
        Date toReturn = null;
        if (value != null) {
            try {
                // "Zulu" is a UTC zone id in Java. Other text, including lower-case t/z forms,
                // goes to DateUtils, which uses the first listed pattern that parses it.
                if(value.endsWith("Z")) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    df.setTimeZone(TimeZone.getTimeZone("Zulu"));
                    toReturn = df.parse(value);
                } else {
                    String[] datePatterns = (String[])ArrayUtils.addAll(DATE_PATTERNS, YEAR_PATTERNS);
                    toReturn = DateUtils.parseDate(value, datePatterns);
                }
            } catch (ParseException e) {
                if(log.isDebugEnabled()) {
                    log.debug("Unable to parse date: [" + value + "]");
                }
                
                throw e;
            }
        }
        
        //A year-only end date extends to the last millisecond of that year
        if(false == start && isYearOnly(value)){
            // For "1999": Jan 1 1999 00:00 plus a year is Jan 1 2000, rounding on field 1
            // (Calendar.YEAR) keeps it there, and one millisecond less is Dec 31 1999
            // 23:59:59.999.
            toReturn = DateUtils.addYears(toReturn, 1);
            toReturn = DateUtils.round(toReturn, 1);
            toReturn = DateUtils.addMilliseconds(toReturn, -1);
        }
        
        return toReturn;
    }
	
	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}
	
	@Override
	public boolean equals(Object o) {
		// Value text and condition are ignored, so "1999..." equals "1999...1999". hashCode uses
		// the same two dates.
		if(o instanceof SearchDateRangeValue) {
			SearchDateRangeValue sv = (SearchDateRangeValue)o;
			if(ObjectUtils.equals(start, sv.start) && ObjectUtils.equals(end, sv.end)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return 31 * ObjectUtils.hashCode(start) + ObjectUtils.hashCode(end);
	}
	
	/**
	 * True only when no calendar pattern accepts the text but "yyyy" does, so a full date like
	 * "12/31/1999" keeps its exact time as an end.
	 */
	public boolean isYearOnly(String value) {
	    boolean isCalendarDate = false;
	    boolean isYearDate = false;
	    
	    try {
            DateUtils.parseDate(value, DATE_PATTERNS);
            isCalendarDate = true;
        } catch (ParseException e) {
            //Nothing to do
        }
	    
	    try {
	        DateUtils.parseDate(value, YEAR_PATTERNS);
	        isYearDate = true;
	    } catch (ParseException e) {
	        //Nothing to do
	    }
	    
	    return (false == isCalendarDate) && isYearDate;
	}
}
