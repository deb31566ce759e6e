package org.apache.solr.schema;

import com.selmevia.insight.core.lucene.LunaStandardAnalyzer;

import org.apache.lucene.analysis.Analyzer;

/**
 * The text field type of the media index: its query text is analyzed as its documents are, by
 * LunaStandardAnalyzer (accents and Greek diacritics folded, lowercased, stop words dropped).
 */
public class LunaFieldType {

	private final Analyzer queryAnalyzer = new LunaStandardAnalyzer();

	public Analyzer getQueryAnalyzer() {
		return queryAnalyzer;
	}
}
