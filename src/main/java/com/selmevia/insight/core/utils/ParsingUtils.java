package com.selmevia.insight.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ParsingUtils 
{	
	/**
	 * Splits the given String using a case insensitive regular 
	 * 	expression delimiter on the given string and strips the
	 *	leading and/or trailing whitespace of each substring.
	 */
	public static String[] splitIgnoreCaseTrim(String str, String delimeter)
	{
		String[] toReturn = null;
		if(str != null)
		{							
			toReturn = str.split("(?i)"+delimeter);	
			toReturn = StringUtils.stripAll(toReturn);		
		}
		return toReturn;
	}
	
	public static String[] splitIgnoreCaseTrim(String str, List<String> delimeters)
	{
		String[] values = new String[0];
		String delimeter = "";
		if(CollectionUtils.isNotEmpty(delimeters))
		{
			for(int i = 0; i < delimeters.size(); i++)
			{
				delimeter += delimeters.get(i);
				if(i < (delimeters.size() - 1))
				{
					delimeter +="|";
				}
			}
		}
		if(StringUtils.isNotEmpty(delimeter))
		{
			values = splitIgnoreCaseTrim(str, delimeter);
		}
		return values;
	}
	
	public static String[] splitIgnoreCaseTrim(String str, String[] delimeters)
	{
		String[] values = new String[0];
		String delimeter = "";
		if(!ArrayUtils.isEmpty(delimeters))
		{
			for(int i = 0; i < delimeters.length; i++)
			{
				delimeter += delimeters[i];
				if(i < (delimeters.length - 1))
				{
					delimeter +="|";
				}
			}
		}
		if(StringUtils.isNotEmpty(delimeter))
		{
			values = splitIgnoreCaseTrim(str, delimeter);
		}
		return values;
	}
	
	public static Object[] splitPostDigits(String s)
	{
		return splitPostDigits(s, null, -1);
	}
	
	public static Object[] splitPostDigits(String s, String prefix, int defaultInt)
	{
		Object[] toReturn = null;
		if(s != null)
		{
			toReturn = new Object[2];
			if(ParsingUtils.startsWithIgnoreCaseTrim(s, prefix))
			{
				s = s.trim().substring(prefix.length());
			}
			if(StringUtils.isNotEmpty(s))
			{
				String[] split = s.split("\\d+", 2);
				if((split == null) || (split.length <= 1) || (!StringUtils.isNotEmpty(split[1])))
				{
					toReturn[1] = null;
					toReturn[0] = defaultInt;
				}
				else
				{
					String number = "";
					toReturn[1] = split[1];
					number = s.substring(0, s.length() - split[1].length());
					toReturn[0] = NumberUtils.toInt(number, defaultInt);
				}
			}
		}
		return toReturn;
	}

	
	public static String removeSuffixIgnoreCaseTrim(String str, String suffix)
	{
		String toReturn = null;
		if(str != null)
		{
			toReturn = str;
			str = str.toLowerCase().trim();
			suffix = suffix.toLowerCase().trim();
			if(str.endsWith(suffix))
			{							
				/*
				 * Get the string before the start of the last occurrence
				 *	of the given suffix
				 */
				toReturn = toReturn.trim().substring(0, str.lastIndexOf(suffix)).trim();
			}
		}
		return toReturn;
	}
	
	public static String removeSuffixIgnoreCase(String str, String suffix)
	{
		String toReturn = null;
		if((str != null) && (suffix != null))
		{
			toReturn = str;
			if(str.toLowerCase().endsWith(suffix.toLowerCase()))
			{							
				/*
				 * Get the string before the given suffix
				 */
				toReturn = toReturn.substring(0, (str.length() - suffix.length()));
			}
		}
		return toReturn;
	}
	
	public static String removePrefixIgnoreCaseTrim(String str, String prefix)
	{
		String toReturn = null;
		if(str != null)
		{
			toReturn = str;
			if(prefix != null)
			{
				str = str.toLowerCase();
				prefix = prefix.toLowerCase();
				if(str.startsWith(prefix))
				{							
					/*
					 * Get the string after the given prefix
					 */
					toReturn = toReturn.substring(prefix.length()).trim();
				}
			}
		}
		return toReturn;
	}
	
	public static String removePrefixIgnoreCase(String str, String prefix)
	{
		String toReturn = null;
		if(str != null)
		{
			toReturn = str;
			if(prefix != null)
			{
				str = str.toLowerCase();
				prefix = prefix.toLowerCase();
				if(str.startsWith(prefix))
				{							
					/*
					 * Get the string after the given prefix
					 */
					toReturn = toReturn.substring(prefix.length());
					
				}
			}
		}
		return toReturn;
	}
	

	/**
	 * Returns the result of a case-insensitive detection of the
	 * 	given string ending with the given suffix; the string is
	 * 	trimmed of whitespace before comparison.
	 */
	public static boolean endsWithIgnoreCaseTrim(String str, String suffix)
	{
		if((str != null) && (suffix != null))
		{
			//For case-insensitive comparison
			str = str.toLowerCase().trim();
			suffix = suffix.toLowerCase();
			return str.endsWith(suffix);
		}
			return false;
	}
	
	
	/**
	 * Returns the result of a case-insensitive detection of the
	 * 	given string ending with any one of the given suffixes; the
	 * 	string is trimmed of whitespace before comparison.
	 */
	public static boolean endsWithIgnoreCaseTrim(String str, String[] suffixes)
	{
		if((str != null) && (suffixes != null))
		{
			for(String suffix : suffixes)
			{
				if(endsWithIgnoreCaseTrim(str, suffix)) return true;
			}
		}
		return false;
	}
	
	
	
	
	/**
	 * Returns the result of a case-insensitive detection of the
	 * 	given string containing the given substring.
	 */
	public static boolean containsIgnoreCaseTrim(String str, String substring)
	{
		if((str != null) && (substring != null))
		{
			//For case-insensitive comparison
			return StringUtils.containsIgnoreCase(str, substring);
		}
			return false;
	}
	
	
	/**
	 * Returns the result of a case-insensitive detection of the
	 * 	given string containing any one of the substrings.
	 */
	public static boolean containsIgnoreCaseTrim(String str, String[] substrings)
	{
		if((str != null) && (substrings != null))
		{
			for(String substring : substrings)
			{
				if(containsIgnoreCaseTrim(str, substring)) return true;
			}
		}
		return false;
	}
	
	
	
	
	public static boolean startsWithIgnoreCaseTrim(String str, String prefix)
	{
		if((str != null) && (prefix != null))
		{
			//For case-insensitive comparison
			str = str.toLowerCase().trim();
			prefix = prefix.toLowerCase();
			
			return str.startsWith(prefix);
		}
			return false;
	}
	
	
	/**
	 * Returns the result of a case-insensitive detection of the
	 * 	given string starting with any one of the prefixes; the
	 * 	string is trimmed of whitespace before comparison.
	 */
	public static boolean startsWithIgnoreCaseTrim(String str, String[] prefixes)
	{
		if((str != null) && (prefixes != null))
		{
			for(String prefix : prefixes)
			{
				if(startsWithIgnoreCaseTrim(str, prefix)) return true;
			}
		}
		return false;
	}
	
	
	
	public static String toDelimitedString(List<String> values, String prefix, String suffix)
	{
		StringBuilder sb = new StringBuilder();
		String s = "";
		for(int i = 0; i < values.size(); i++)
		{
			s = values.get(i);
			if(s != null)
			{
				if(StringUtils.isNotEmpty(prefix))
				{
					sb.append(prefix);
				}
				sb.append(s);
				if(StringUtils.isNotEmpty(suffix))
				{
					if(i != (values.size() - 1))
					{
						sb.append(suffix);
					}
				}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Capable of replacing a value in two ArrayList objects like one would do on a HashMap object.
	 * If the hash key object exists in the first array, the corresponding value is found in the second array
	 * by using the same position/index value.  If the key is not found, then the new key and value are added 
	 * to the end of the respective arrays. 
	 */
	public static void setValueOnLinkedArrays(ArrayList keys, ArrayList values, Object key, Object value)
	{
		int arraySize = keys.size();
		for(int i = 0; i < arraySize; i++)
		{
			if(keys.get(i).equals(key))
			{
				try
				{
					values.remove(i);
					values.add(i, value);
				}
				catch(IndexOutOfBoundsException iobe)
				{
					values.add(value);
				}
				return;
			}
		}
		keys.add(key);
		values.add(value);
	}
	
	/**
	 * Capable of searching for a key in the first ArrayList of objects and returning the value found in the 
	 * second array at the same position/index value.
	 */
	public static Object getValueFromLinkedArrays(ArrayList keys, ArrayList values, Object key)
	{
		int arraySize = keys.size();
		for(int i = 0; i < arraySize; i++)
		{
			if(keys.get(i).equals(key))
			{
				return values.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Case insensitive comparison of a given string to any given strings in the array
	 * 
	 * @param s1: The string that will be checked to equal any one of the values in the second array
	 * @param s2: An array of strings for which the first parameter will be checked against
	 */
	public static boolean equalsIgnoreCase(String s1, String[] s2)
	{
		if((s1 != null) && (!ArrayUtils.isEmpty(s2)))
		{
			for(String s : s2)
			{
				if(StringUtils.equalsIgnoreCase(s1, s)) return true;
			}
		}
		return false;
	}
	
	
	public static ArrayList splitToArrayList(String source, String delimiter)
	{
		if(source == null) return null;
		return new ArrayList<String>(Arrays.asList(source.split(delimiter)));
	}

	public static String regexReplace(String regex, String input, String newText)
	{
		String toReturn = input;
		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(toReturn);
		toReturn =  m.replaceAll(newText);
		return toReturn;
	}
	
	
	public static String replace(String[] lookFor, String input, String with)
	{
		String toReturn = input;
		for(String replace: lookFor)
		{
			toReturn = StringUtils.replace(toReturn, replace, with);
		}
		return toReturn;
	}
	
	/**
	 * replaces the suffix on a string with other string if any of the suffixes are found on the string
	 */
	public static String repaceSuffix(String[] suffixes, String input, String with)
	{
		String toReturn = input;
		if((suffixes != null) && (input != null) && (with != null))
		{
			for(String suffix : suffixes)
			{
				if(input.endsWith(suffix))
				{
					toReturn = input.substring(0, (input.length() - suffix.length()));
					toReturn+=with;
				}
			}
		}
		return toReturn;
	}
	
	
	/**
	 * replaces the prefix on a string with other string if any of the prefixes are found on the string
	 */
	public static String repacePrefix(String[] prefixes, String input, String with)
	{
		String toReturn = input;
		if((prefixes != null) && (input != null) && (with != null))
		{
			for(String prefix : prefixes)
			{
				if(input.startsWith(prefix))
				{
					toReturn = input.substring(prefix.length(), input.length());
					toReturn = with + toReturn;
				}
			}
		}
		return toReturn;
	}
	
	public static Object getIgnoreCase(Map map, String key)
	{
		Object toReturn = null;
		if(map != null)
		{
			Iterator iterator = map.keySet().iterator();
			Object obj;
			while(iterator.hasNext())
			{
				obj = iterator.next();
				if(obj instanceof String) 
				{
					if(StringUtils.equalsIgnoreCase(key, (String)obj))
					{
						toReturn = map.get(obj);
						break;
					}
				}
			}
		}
		return toReturn;
	}
	
	public static Object getIgnoreCase(Map map, Collection<String> keys)
	{
		Object toReturn = null;
		if(keys != null)
		{
			Iterator iterator = keys.iterator();
			String key;
			while(iterator.hasNext())
			{
				key = (String)iterator.next();
				toReturn = getIgnoreCase(map, key);
				if(toReturn != null) break;
			}
		}
		return toReturn;
	}
	
	
	public static List<String> unalteredSplit(String regx, String s)
	{
		Pattern p = Pattern.compile(regx);
		return unalteredSplit(p, s);
	}
	
	public static List<String> unalteredSplit(Pattern regx, String s)
	{
		List<String> terms = new ArrayList<String>();
		if(s != null)
		{
			Matcher matcher = regx.matcher(s);
			int lastEnd = 0;
			while (matcher.find()) 
			{
			    if (lastEnd < matcher.end()) 
			    {
			        String currentMatch = s.substring(lastEnd, matcher.end());
			        terms.add(currentMatch);
			    }
			    lastEnd = matcher.end();
			}
			String currentMatch = s.substring(lastEnd, s.length());
			terms.add(currentMatch);
		}
		return terms;
	}
	
	public static boolean contains(int[] source, int[] valuesToFind)
	{
		boolean toReturn = false;
		if((!ArrayUtils.isEmpty(source)) && (!ArrayUtils.isEmpty(valuesToFind)))
		{
			for(int toFind : valuesToFind)
			{
				if(ArrayUtils.contains(source, toFind))
				{
					toReturn = true;
					break;
				}
			}
		}
		return toReturn;
	}
	
	public static boolean contains(int[] source, List<Integer> valuesToFind)
	{
		boolean toReturn = false;
		if((!ArrayUtils.isEmpty(source)) && (!CollectionUtils.isEmpty(valuesToFind)))
		{
			for(int toFind : valuesToFind)
			{
				if(ArrayUtils.contains(source, toFind))
				{
					toReturn = true;
					break;
				}
			}
		}
		return toReturn;
	}
	
	public static boolean containsAll(String[] source, List<String> valuesToFind)
	{
		boolean toReturn = true;
		if((!ArrayUtils.isEmpty(source)) && (!CollectionUtils.isEmpty(valuesToFind)))
		{
			for(String toFind : valuesToFind)
			{
				if(!ArrayUtils.contains(source, toFind))
				{
					toReturn = false;
					break;
				}
			}
		}
		else
		{
			toReturn = false;
		}
		return toReturn;
	}
	
	public static boolean containsAny(int[] source, List<Integer> valuesToFind)
	{
		boolean toReturn = false;
		if((!ArrayUtils.isEmpty(source)) && (!CollectionUtils.isEmpty(valuesToFind)))
		{
			for(int toFind : valuesToFind)
			{
				if((ArrayUtils.contains(source, toFind)))
				{
					toReturn = true;
					break;
				}
			}
		}
		return toReturn;
	}
	
	public static List removeDuplicateItems(List<?> list)
	{
		List toReturn = null;
		if(list != null)
		{
			try 
			{
				toReturn = list.getClass().newInstance();
				for(Object obj : list)
				{
					if((list != null) && (!toReturn.contains(obj)))
					{
						toReturn.add(obj);
					}
				}
			} 
			catch (InstantiationException | IllegalAccessException e)
			{
				toReturn = new ArrayList(new LinkedHashSet(list));
			}
			
		}
		return toReturn;
	}
	
	
	/**
	 * Sets a '0' or '1' char value in a string at an index position.<br>
	 * <code>
	 * ie. 000, index 0 - set boolean true = "100", 
	 * <br>ie. 000, index 1 - set boolean false = "000", 
	 * <br>ie. 00000, index 3 = "00010"
	 * </code>
	 * 
	 * @param stringValue - the string value to set position value to
	 * @param boolValue - the boolean value to set into string
	 * @param index - the index/position in the string to set char
	 */
	public static String setStringIndex(String stringValue, boolean boolValue, int index)
	{
		String value = "";
		
		if((stringValue.length() >= (index + 1)) && (index >= 0))
		{
			String returnString = "";
			
			if(boolValue)
				value = "1";
			else
				value = "0";
			
			if(index == 0)
				returnString = value + stringValue.substring(index + 1);
			else
				returnString = stringValue.substring(0, index) +
						value + stringValue.substring(index + 1);
			
			return returnString;
		}
		return "";
	}
	
	
	/**
	 * Returns the char at the index/position of a stringValue as a
	 * boolean value
	 * 
	 * @param stringValue - the string value and boolean correlating value
	 * @param index - the index position to read
	 */
	public static boolean isStringIndex(String stringValue, int index)
	{
	    if(((stringValue.length() - 1) >= index) && (index >= 0))
		{
	        if(stringValue.charAt(index) == '0')
		    	return false;
		    else
		    	return true;
		}
		return false;
	}
	
	public static String replaceWith(String text, Collection<String> values, String with)
	{
		String toReturn = "";
		if((text != null) && (values != null))
		{
			toReturn = text;
			for(String value : values)
			{
				toReturn = StringUtils.replace(toReturn, value, with);
			}
		}
		return toReturn;
	}
	
	public static String regxReplaceWith(String text, Collection<String> regx, String with)
	{
		String toReturn = "";
		if((text != null) && (regx != null))
		{
			toReturn = text;
			for(String reg : regx)
			{
				toReturn = toReturn.replaceAll(reg, with);
			}
		}
		return toReturn;
	}
	
	public static boolean containsAny(Collection<String> partialMatches, String source)
	{
		if((source != null) && (partialMatches != null))
		{
			for(String partialMatch : partialMatches)
			{
				if((source != null) && (source.indexOf(partialMatch) >= 0))
				{
					return true;
				}
			}
		}
		return false;
	}
}
