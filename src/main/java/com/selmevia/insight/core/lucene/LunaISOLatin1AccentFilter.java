package com.selmevia.insight.core.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.ISOLatin1AccentFilter;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Replaces accented ISO Latin 1 characters with their unaccented forms (e.g. "é" with "e", "ß"
 * with "ss"), in tokens as Lucene's ISOLatin1AccentFilter does, and in whole query strings.
 */
public class LunaISOLatin1AccentFilter extends TokenFilter {

	private final TokenStream accentFilter;

	public LunaISOLatin1AccentFilter(TokenStream input) {
		super(input);
		accentFilter = new ISOLatin1AccentFilter(input);
	}

	public Token next(Token reusableToken) throws IOException {
		return accentFilter.next(reusableToken);
	}

	/**
	 * Returns the text with its accents replaced; null stays null.
	 */
	public String replaceDiacritics(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		try {
			Token token = new ISOLatin1AccentFilter(new SingleTokenStream(text)).next(new Token());
			return token.term();
		} catch (IOException e) {
			// the text is read from memory
			return text;
		}
	}

	/**
	 * Gives the whole text as one token.
	 */
	static class SingleTokenStream extends TokenStream {
		private String text;

		SingleTokenStream(String text) {
			this.text = text;
		}

		public Token next(Token reusableToken) {
			if (text == null) {
				return null;
			}
			reusableToken.clear();
			reusableToken.setTermBuffer(text.toCharArray(), 0, text.length());
			reusableToken.setStartOffset(0);
			reusableToken.setEndOffset(text.length());
			text = null;
			return reusableToken;
		}
	}
}
