package com.selmevia.insight.core.lucene;

import java.io.Reader;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.el.GreekCharsets;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Analyzer for Greek text in a Greek charset (Unicode by default): standard tokens, Greek
 * lowercasing without accents, then the Greek stop words. Also gives the stop words in a charset.
 */
public class LunaGreekAnalyzer extends Analyzer {

	/**
	 * The Greek stop words, lowercased and without accents, in Unicode.
	 */
	private static final String[] GREEK_STOP_WORDS = { "ο", "η", "το", "οι", "τα", "του", "τησ", "των",
			"τον", "την", "και", "κι", "κ", "ειμαι", "εισαι", "ειναι", "ειμαστε", "ειστε", "στο", "στον",
			"στη", "στην", "μα", "αλλα", "απο", "για", "προσ", "με", "σε", "ωσ", "παρα", "αντι", "κατα",
			"μετα", "θα", "να", "δε", "δεν", "μη", "μην", "επι", "ενω", "εαν", "αν", "τοτε", "που", "πωσ",
			"ποιοσ", "ποια", "ποιο", "ποιοι", "ποιεσ", "ποιων", "ποιουσ", "αυτοσ", "αυτη", "αυτο",
			"αυτοι", "αυτων", "αυτουσ", "αυτεσ", "αυτα", "εκεινοσ", "εκεινη", "εκεινο", "εκεινοι",
			"εκεινεσ", "εκεινα", "εκεινων", "εκεινουσ", "οπωσ", "ομωσ", "ισωσ", "οσο", "οτι" };

	private char[] charset;

	private Set stopSet;

	public LunaGreekAnalyzer() {
		this(GreekCharsets.UnicodeGreek);
	}

	public LunaGreekAnalyzer(char[] charset) {
		this.charset = charset;
		stopSet = StopFilter.makeStopSet(makeStopWords(charset));
	}

	public char[] getCharset() {
		return charset;
	}

	/**
	 * Returns the Greek stop words written in the given charset: each letter is taken from the
	 * same place in that charset as it has in GreekCharsets.UnicodeGreek.
	 */
	public String[] makeStopWords(char[] charset) {
		String[] words = new String[GREEK_STOP_WORDS.length];
		for (int i = 0; i < words.length; i++) {
			char[] letters = GREEK_STOP_WORDS[i].toCharArray();
			for (int j = 0; j < letters.length; j++) {
				int index = new String(GreekCharsets.UnicodeGreek).indexOf(letters[j]);
				if (index >= 0 && index < charset.length) {
					letters[j] = charset[index];
				}
			}
			words[i] = new String(letters);
		}
		return words;
	}

	public TokenStream tokenStream(String fieldName, Reader reader) {
		TokenStream result = new StandardTokenizer(reader);
		result = new LunaGreekLowerCaseFilter(result, charset);
		result = new StopFilter(result, stopSet);
		return result;
	}
}
