/*
 * A Lucene analyzer that tokenizes with StandardTokenizer, then strips Latin-1 accents,
 * lowercases, applies a Greek lowercase filter and removes stop words. The stop set is the given
 * or default English set, extended with Greek stop words from LunaGreekAnalyzer. tokenStream
 * builds a new chain per call, while reusableTokenStream keeps one chain and resets its tokenizer.
 * replaceDiacritics runs the same accent and Greek steps on a raw query string and swaps trailing
 * AND/OR words for marker strings during the Greek step.
 */
package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopAnalyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WordlistLoader;
import org.apache.lucene.analysis.el.GreekCharsets;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

public class LunaStandardAnalyzer extends Analyzer {
	private Set stopSet;
	private boolean replaceInvalidAcronym=false;
	public static final String[] STOP_WORDS = StopAnalyzer.ENGLISH_STOP_WORDS;

    /**
     * Marker strings that stand in for a trailing AND or OR during the Greek step of
     * replaceDiacritics; decodeOperator turns every occurrence back into the word.
     */
    private static final String CODE_AND = "]|_";
    private static final String CODE_OR = "[#$";

	
	/** Builds an analyzer with the default stop words. */
	public LunaStandardAnalyzer() {
		// this(STOP_WORDS) has already added the Greek stop words; the second call builds a new
		// greekAnalyzer and re-adds the same words, which leaves the set unchanged.
		this(STOP_WORDS);
		addGreekStopWords();
	}
	
	public LunaStandardAnalyzer(Set stopWords) {
		// The given set is used as is, so the Greek stop words are added to the caller's own set.
		stopSet=stopWords;
		addGreekStopWords();
	}
	
	/** Builds an analyzer with the given stop words. */
	public LunaStandardAnalyzer(String[] stopWords) {
		stopSet = StopFilter.makeStopSet(stopWords);
		addGreekStopWords();
	}

	/**
	 * Builds a list of stopwords from a list of words, one per line.
	 * See {@link org.apache.lucene.analysis.WordlistLoader} for details.
	 */
	public LunaStandardAnalyzer(File stopwords) throws IOException {
		stopSet = WordlistLoader.getWordSet(stopwords);
		addGreekStopWords();
	}


	public LunaStandardAnalyzer(Reader stopwords) throws IOException {
		stopSet = WordlistLoader.getWordSet(stopwords);
		addGreekStopWords();
	}
	
	public LunaStandardAnalyzer(boolean replaceInvalidAcronym) {
		this(STOP_WORDS);
		this.replaceInvalidAcronym = replaceInvalidAcronym;
		addGreekStopWords();
	}

	/**
	 * Builds a list of stopwords from a list of words, one per line.
	 * See {@link org.apache.lucene.analysis.WordlistLoader} for details.
	 */
	public LunaStandardAnalyzer(Reader stopwords, boolean replaceInvalidAcronym) throws IOException {
		this(stopwords);
		this.replaceInvalidAcronym = replaceInvalidAcronym;
		addGreekStopWords();
	}
	/**
	 * Builds a list of stopwords from a list of words, one per line.
	 * See {@link org.apache.lucene.analysis.WordlistLoader} for details.
	 */
	public LunaStandardAnalyzer(File stopwords, boolean replaceInvalidAcronym) throws IOException {
		this(stopwords);
		this.replaceInvalidAcronym = replaceInvalidAcronym;
		addGreekStopWords();
	}

	public LunaStandardAnalyzer(String[] stopwords, boolean replaceInvalidAcronym) throws IOException {
		this(stopwords);
		this.replaceInvalidAcronym = replaceInvalidAcronym;
		addGreekStopWords();
	}

	public LunaStandardAnalyzer(Set stopwords, boolean replaceInvalidAcronym) throws IOException {
		this(stopwords);
		this.replaceInvalidAcronym = replaceInvalidAcronym;
		addGreekStopWords();
	}

	protected LunaGreekAnalyzer greekAnalyzer = null;

	/**
	 * Replaces greekAnalyzer with a new instance and merges its Unicode Greek stop words into
	 * stopSet; the Greek lowercase filters later take their charset from this instance.
	 */
	public void addGreekStopWords(){
    	greekAnalyzer = new LunaGreekAnalyzer();
    	stopSet.addAll(StopFilter.makeStopSet(greekAnalyzer.makeStopWords(GreekCharsets.UnicodeGreek)));
    }

    /**
     * Applies the accent and Greek diacritic replacement of this analyzer to a query,
     * keeping the AND/OR operators intact.
     */
    public String replaceDiacritics(String query){
    	Reader r = null;
        // The tokenizer gets a null reader and is not read here; the filters' replaceDiacritics
        // methods are called on the query string.
        StandardTokenizer t = new StandardTokenizer(r);
        query = new LunaISOLatin1AccentFilter(t).replaceDiacritics(query);
        // Encoding comes after the accent step and before the Greek step, so only the Greek step
        // sees the markers in place of the operator words.
        query = encodeOperator(query);
        query = new LunaGreekLowerCaseFilter(t, greekAnalyzer.getCharset()).replaceDiacritics(query);
        query = decodeOperator(query);

        return query;
    }
    
    /** Default maximum allowed token length */
    public static final int DEFAULT_MAX_TOKEN_LENGTH = 255;

	/**
	 * Builds a fresh chain for each call; because StopFilter comes last, stop words are matched
	 * against tokens that are already unaccented and lowercased.
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		StandardTokenizer tokenStream = new StandardTokenizer(reader, replaceInvalidAcronym);
		tokenStream.setMaxTokenLength(maxTokenLength);
		TokenStream result = new StandardFilter(tokenStream);
		//
		// this filter is not designed to have encodeOperator applied to it
		//
		result = new LunaISOLatin1AccentFilter(result);
		result = new LowerCaseFilter(result);
		result = new LunaGreekLowerCaseFilter(result, greekAnalyzer.getCharset());
		result = new StopFilter(result, stopSet);
		return result;
	}

	private static final class SavedStreams {
		StandardTokenizer tokenStream;
		TokenStream filteredTokenStream;
	}
	
	private int maxTokenLength = DEFAULT_MAX_TOKEN_LENGTH;

	public void setMaxTokenLength(int length) {
	   maxTokenLength = length;
	}

	public int getMaxTokenLength() {
	   return maxTokenLength;
	}
	
	public TokenStream reusableTokenStream(String fieldName, Reader reader)
			throws IOException { 
		// On later calls the saved chain is reused and only the tokenizer is reset with the new
		// reader. maxTokenLength and replaceInvalidAcronym are applied again on every call, so
		// changes made through the setters reach the cached tokenizer.
		SavedStreams streams = (SavedStreams) getPreviousTokenStream();
		if (streams == null) {
			streams = new SavedStreams();
			setPreviousTokenStream(streams);
			streams.tokenStream = new StandardTokenizer(reader);
			streams.filteredTokenStream = new StandardFilter(streams.tokenStream);
			//
			// this filter is not designed to have encodeOperator applied to it
			//
			streams.filteredTokenStream = new LunaISOLatin1AccentFilter(streams.filteredTokenStream);
			streams.filteredTokenStream = new LowerCaseFilter(streams.filteredTokenStream);
			streams.filteredTokenStream = new LunaGreekLowerCaseFilter(streams.filteredTokenStream, greekAnalyzer.getCharset());
			streams.filteredTokenStream = new StopFilter(streams.filteredTokenStream, stopSet);
		} else {
			streams.tokenStream.reset(reader);
		}
		streams.tokenStream.setMaxTokenLength(maxTokenLength);

		streams.tokenStream.setReplaceInvalidAcronym(replaceInvalidAcronym);

		return streams.filteredTokenStream;
	}

	public boolean isReplaceInvalidAcronym() {
		return replaceInvalidAcronym;
	}

	public void setReplaceInvalidAcronym(boolean replaceInvalidAcronym) {
		this.replaceInvalidAcronym = replaceInvalidAcronym;
	}

    private String encodeOperator(String query) {
        String toReturn = "";

        List<String> parts = ParsingUtils.unalteredSplit(" OR | AND ", query);

        for(String s : parts){
            // Each part is trimmed and the parts are rejoined with single spaces.
            s = s.trim();
            
            //if query ends with OR/AND, replace OR|AND with it's encoded equivalent, else leave
            if(s.endsWith("AND") && (s.length() == 3 || !Character.isLetterOrDigit(s.charAt(s.length() - 4)))){
                int lastIndexOf = s.lastIndexOf("AND");
                String strNotMatched = s.substring(0, lastIndexOf);
                s = strNotMatched + CODE_AND;
            }
            else if(s.endsWith("OR") && (s.length() == 2 || !Character.isLetterOrDigit(s.charAt(s.length() - 3)))){
                int lastIndexOf = s.lastIndexOf("OR");
                String strNotMatched = s.substring(0, lastIndexOf);
                s = strNotMatched + CODE_OR;
            }
            toReturn += (toReturn.length() == 0 ? "" : " ") + s;
        }
        
        return toReturn;
    }
	/**
	 * Restores every occurrence of the markers, including any that were already present in the
	 * input query.
	 */
	private String decodeOperator(String query) {
		String toReturn = "";
		toReturn = StringUtils.replace(query, CODE_AND, "AND");
		toReturn = StringUtils.replace(toReturn, CODE_OR, "OR");
		return toReturn;
	}

}
