package com.selmevia.insight.core.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.el.GreekCharsets;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;

/**
 * Lowercases text in the given Greek charset and drops the Greek accents (e.g. "Ά" becomes "α",
 * final "ς" becomes "σ"), as Lucene's GreekLowerCaseFilter does; other letters are lowercased
 * too. Works on tokens and on whole query strings.
 */
public class LunaGreekLowerCaseFilter extends TokenFilter {

	private final char[] charset;

	private final TokenStream lowerCaseFilter;

	public LunaGreekLowerCaseFilter(TokenStream input, char[] charset) {
		super(input);
		this.charset = charset;
		lowerCaseFilter = new GreekLowerCaseFilter(input, charset);
	}

	public Token next(Token reusableToken) throws IOException {
		return lowerCaseFilter.next(reusableToken);
	}

	/**
	 * Returns the text lowercased this way; null stays null.
	 */
	public String replaceDiacritics(String text) {
		if (text == null) {
			return null;
		}
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = GreekCharsets.toLowerCase(chars[i], charset);
		}
		return new String(chars);
	}
}
