package com.talrabex.insight.server.util.metadata.exiv2;

import com.talrabex.insight.server.Debug;
import com.talrabex.insight.server.util.metadata.Exif;
import com.talrabex.insight.server.util.metadata.Iptc;
import com.talrabex.insight.server.util.metadata.Tag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 *A Exiv2CommandOutputParser object is responsible for parsing Exiv2 standard output.
 * Exiv2Exec calls methods of this class.
 */

class Exiv2CommandOutputParser {
	/**
	 * Message to show when tag name can't be retrieved from a line.
	 */
	public static final String CANNOT_FIND_TAG_NAME   = "Cannot find tag name.";

	/**
	 * Message to show when information type is invalid.
	 */
    public static final String INVALID_INFORMATION_TYPE   = "Invalid Information Type";

	/**
	 * Message to show when a line from standard output can't be parsed.
	 */
	public static final String ERROR_AT_PARSING_METADATA  =  "Error at parsing metadata:";

	protected Reader reader = null;

	/**
     * Parses a string.  Each line ends with '\n'.
     */
    public List parse(String iType, String s) throws Exception {
		// Each line is parsed on its own, and a line that fails is logged and skipped. The result
		// is null, not an empty list, when no line yields a tag.
		List tagList = null;
		// --- local variables
	    BufferedReader br = new BufferedReader(new StringReader(s));
		String s0 = null;

		while ((s0=br.readLine()) != null) {
			try {
				// reader is shared by line() and the field helpers, so each call to line()
				// consumes exactly the one line set here.
				reader = new StringReader(s0);
				Tag tag = line(iType);
				if (tagList == null) {
					tagList = new ArrayList();
				}
				tagList.add(tag);
			}catch (Exception e) {
				debugOut("parse(String): "+ERROR_AT_PARSING_METADATA+" "+ e.getMessage()+" "+s0);
			}finally {
				reader.close();
			}
		}
		return tagList;
	}

	/**
     * Parses a line of string.  Internally it delimits strings by ' ' (a space) or a '.' (a dot)
     * depending on iType.  An exception is thrown when the information type is neither Exif nor Iptc.
     */
    public Tag line(String informationType) throws Exception {
        // --- local variable
        Tag tag = null;
        String tagName = null;
        String type = null;
        String count = null;
        String value = null;
        String groupName = null;
        String key = null;

	    // Fields are taken in order: prefix (discarded), group, tag name, type, count, then the
	    // rest as value. For Iptc the first two end at '.', and for Exif every field ends at a
	    // space. For example "Iptc.Application2.Caption String 5 hello" gives group Application2,
	    // tag Caption, type String and value hello.
	    if ("Iptc".equals(informationType)) {
			// iptc tag; group delimiter is .
			parseTo('.');
			debugOut("line(): informationType: "+informationType);
			groupName = parseTo('.');
			debugOut("line(): groupName: "+groupName);

		} else if ("Exif".equals(informationType)) {
			// exif tag; group delimiter is a space
			parseTo(' ');
			debugOut("line(): informationType: "+informationType);
   			groupName = parseTo(' ');
			debugOut("line(): groupName: "+groupName);
		} else {
			// undefined
			throw new Exception("Invalid Information Type "+informationType);
		}
	 	tagName = tagName();
		debugOut("line(): tagName: "+tagName);

	    // E.g. Iptc.Application2.Caption, the same form accepted by set(String, String, String).
	    key = informationType+"."+groupName+"."+tagName;

		type = type();
		debugOut("line(): type: "+type);

		// count is read only to move past that field and is not stored on the tag.
		count = count();
		debugOut("line(): count: "+count);

		// value() keeps the rest of the line apart from trimming, including inner spaces and dots.
		value = value();
		debugOut("line(): value: "+value);

		if ("Exif".equals(informationType)) {
			tag = new Exif();
		} else {
			tag = new Iptc();
		}
		if (tag != null) {
			tag.setTagName(tagName);
			tag.setType(type);
			tag.setValue(value);
			tag.setKey(key);
		}
		return tag;
	}

	protected String tagName() throws IOException {
		return parseTo(' ');
	}


	protected String type() throws IOException {
		return parseTo(' ');
	}


	protected String count() throws IOException {
		return parseTo(' ');
	}


	/**
	 * Parses for a string up to endChar.  An endChar met before any other character is taken as part
	 * of the string.  Spaces are ignored and the result is trimmed.
	 */
	public String parseTo(char endChar) throws IOException {
		String result = null;
		// --- local variables
		StringBuffer buff = new StringBuffer();
		int ch = 0;

		// Spaces are never appended, so runs of spaces between fields collapse and a field cannot
		// contain one: with '.' as endChar, "a b." yields "ab". At end of input the collected text
		// is returned, "" if none, never null.
		while ((ch = reader.read()) != -1) {
			// Requiring a non-empty buffer lets a leading endChar become part of the field, so
			// ".x." with '.' yields ".x".
			if (ch == endChar && buff.length() != 0) {
				break;
			} else if (ch != 0x20) {
				// if (char) ch is not a space, append it to buff; in other words ignore a space
				buff.append((char)ch);
			}
		}
		result = buff.toString();
		if (result != null) {
			result = result.trim();
		}
		return result;
	}


	/**
	 * Parses for value, which can contain a group delimiter.
	 * Parses to the end of the line and returns a string value parsed.
	 * Leading and trailing spaces are removed.
	 */
	protected String value() throws IOException {
		String result = null;
		// --- local variables
		StringBuffer buff = new StringBuffer();
		int ch = 0;

		while ((ch = reader.read()) != -1) {
				// append the value into buff
				buff.append((char)ch);
		}
		result = buff.toString();
		if (result != null) {
			result = result.trim();
		}
		return result;
	}

	protected void debugOut(String s) {
		Debug.debugOut("Exiv2CommandOutputParser: "+s);
	}
}
