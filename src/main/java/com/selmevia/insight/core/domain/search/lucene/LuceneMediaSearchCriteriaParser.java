/*
 * Turns a MediaSearchCriteria into a Lucene Query and into sort settings. parse checks the
 * criteria, raises the global BooleanQuery clause limit, then generateQuery joins up to four
 * required parts: the field-value query, a match on any listed media id, a media type limit and a
 * collection limit. Field values are split into terms by generateTerms, which splits on delimiter
 * patterns, strips ignored characters and stop words, and lowercases. Each operator then turns
 * those terms into a term, phrase, fuzzy or prefix query. One shared instance comes from
 * getInstance; no per-call state is kept in fields, but parse changes the JVM-wide BooleanQuery
 * clause limit.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Media.MediaType;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaField.W4Type;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchDateRangeValue;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchFieldValue.Condition;
import com.selmevia.insight.core.domain.search.SearchFieldValue.Operator;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.W4SearchFieldValue;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory.LuceneAttribute;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.solr.common.SolrDocument;

public class LuceneMediaSearchCriteriaParser {

	protected static Log log = LogFactory
			.getLog(LuceneMediaSearchCriteriaParser.class);

	/**
	 * Floor for the JVM-wide BooleanQuery clause limit that parse sets. Fuzzy and prefix queries
	 * expand into one clause per matching index term, so a low limit could make such searches fail
	 * with too many clauses.
	 */
	protected static final int LUCENE_MAX_BOOLEAN_CLASES = 5000;

	/**
	 * Minimum similarity passed to every FuzzyQuery built here; an index term must be at least
	 * this close to the typed word to match.
	 */
	protected static final float FUZZY_SEARCH_SLOP = 0.82f;

	/**
	 * Matches a whole string of digits, a dot and digits, for example "10.25"; such values are
	 * kept as one term instead of being split at the dot.
	 */
	protected static final Pattern DECIMAL_PATTER = Pattern.compile("[0-9]+\\.[0-9]+");
	
	/**
	 * Matches a string ending in a dot and three or four letters, such as "photo.jpeg";
	 * generateTerms keeps such parts whole and lowercased, so the dot is not stripped.
	 */
	protected static final Pattern EXTENSION_PATTER = Pattern.compile("^.*\\.[a-zA-Z]{3,4}$");
	
	/**
	 * Regex patterns that generateTerms splits values on; the last entry splits only where an
	 * underscore is directly followed by a dot.
	 */
	protected static final String[] LUCENE_RESERVED_WORDS_DELIMETERS = { "\\+",
			"\\-", "~", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", ":", "\\\\", " ", "_\\." };

	protected static final String[] LUCENE_RESERVED_WORDS_DELIMETERS2 = { "\\+",
			"_", "~", "\\(", "\\)", "\\{", "\\}", "\\[", "\\]", ":", "\\\\", " ", "\\-",
			"\\." };

	/**
	 * Substrings removed from each term part that is neither a decimal nor file-name-like.
	 */
	protected static final String[] LUCENE_RESERVED_CHARACTER_IGNORE = { "!",
			"^", "\"", "*", "?", "&", ". ", "," , "."};

	/**
	 * Stop words: a part equal to one of these after cleanup produces no term.
	 */
	protected static final String[] LUCENE_RESERVED_WORDS_IGNORE = { "a", "an",
			"and", "are", "as", "at", "be", "but", "by", "for", "if", "in",
			"into", "is", "it", "no", "not", "of", "on", "or", "such", "that",
			"the", "their", "then", "there", "these", "they", "this", "to",
			"was", "will", "with" };
	
	/**
	 * Trailing dot removed from ordinary term parts after the ignored characters are removed.
	 */
	protected final static String[] LUCENE_IGNORE_SUFFIX = new String[]{"."};
	
	/**
	 * Leading dot removed from every part before the decimal and file-name checks.
	 */
	protected final static String[] LUCENE_IGNORE_PREFIX = new String[]{"."};

	protected static LuceneMediaSearchCriteriaParser instance;

	protected LuceneMediaSearchCriteriaParser() {

	}

	/**
	 * Lazily creates the shared parser under the class lock, so concurrent first calls get the
	 * same object.
	 */
	public static synchronized LuceneMediaSearchCriteriaParser getInstance() {

		if (instance == null) {
			instance = new LuceneMediaSearchCriteriaParser();
		}
		return instance;
	}
	
	/**
	 * Lists the Solr field names to sort on, in the criteria's current order. Each sort field gets
	 * a suffix chosen by its type; for example a field "title" of any type other than 2 becomes
	 * "title_sortable". When a document is given, a name is kept only if that document holds a
	 * value for it; with no document, every name is kept. Returns an empty list when there are no
	 * sort fields.
	 */
	public List<String> getSortFieldNames(MediaSearchCriteria criteria , SolrDocument docForSortableField){
		 
		List<String> sortFieldNames = new ArrayList<String>();
		
		// Used to build the sort fields.
		if (!CollectionUtils.isEmpty(criteria.getSortFields())) {
			for (int i = 0; i < criteria.getSortFields().size(); i++) {
	
				MediaField mediaField = criteria.getSortFields().get(i);
	
				String sortableFieldName = mediaField.getFieldName();
				// field type 2 is sorted by its integer field
				if(mediaField.getFieldType() == 2)
					sortableFieldName = sortableFieldName + "_i";
				else
					sortableFieldName = sortableFieldName + "_sortable";
				if(docForSortableField == null || (docForSortableField != null && docForSortableField.getFieldValueMap().get(sortableFieldName) != null))
					sortFieldNames.add(sortableFieldName);
			}
		}
		
		return sortFieldNames;
	}

	/**
	 * Builds a Lucene Sort from the criteria's sort fields, or returns null when none apply.
	 * Unlike getSortFieldNames, a null document keeps no field, so the result is null. Otherwise
	 * only names "<field>_sortable" present in the document are used, each with SortField.AUTO so
	 * Lucene infers the value type.
	 */
	public Sort getSort(MediaSearchCriteria criteria , Document docFor_sortableField) {

		Sort sort = null;
		SortField[] sortFields = null;
		ArrayList<SortField> alist = new ArrayList<SortField>();

		// Used to build the sort fields.
		if (!CollectionUtils.isEmpty(criteria.getSortFields())) {
		    // Unless the order came with the request, the list returned by getSortFields is sorted
		    // in place; no copy is made here.
		    if(!criteria.getSortByRequest()){
				List<MediaField> list = criteria.getSortFields();
				Collections.sort(list); //this will sort the media field based upon sort order.	
		    }
			for (int i = 0; i < criteria.getSortFields().size(); i++) {

				MediaField mediaField = criteria.getSortFields().get(i);

				String _sortableFieldName = mediaField.getFieldName() + "_sortable";
				if(docFor_sortableField != null && docFor_sortableField.getField(_sortableFieldName) != null)
					alist.add(new SortField(_sortableFieldName,SortField.AUTO));
			}
		}
		sortFields = new SortField[alist.size()];
		sortFields = alist.toArray(sortFields);
		// An empty array yields no Sort, so callers must accept null.
		if (!ArrayUtils.isEmpty(sortFields)) {
			sort = new Sort(sortFields);
		}
		return sort;
	}

	/**
	 * Entry point: rejects a null criteria or one with no media fields, then builds the query.
	 */
	public Query parse(MediaSearchCriteria criteria)
			throws InvalidParameterException, ParseException {

		Query toReturn = null;

		if (criteria == null) {
			throw new InvalidParameterException(
					"MediaSearchCritera cannot be null!");
		}

		if (CollectionUtils.isEmpty(criteria.getMediaFields())) {
			throw new InvalidParameterException(
					"MediaSearchCritera contains no media fields!");
		}

		// Raises, but never lowers, the static clause limit shared by every BooleanQuery in the
		// JVM, so large fuzzy or prefix expansions stay within it.
		if (BooleanQuery.getMaxClauseCount() < LUCENE_MAX_BOOLEAN_CLASES) {
			BooleanQuery.setMaxClauseCount(LUCENE_MAX_BOOLEAN_CLASES);
		}

		// Thread-tagged timestamps before and after query building, logged at info level for
		// timing.
		log.info(Thread.currentThread() + " Before parse: " + new Date());

		toReturn = generateQuery(criteria);

		log.info(Thread.currentThread() + " 2Before parse: " + new Date());

		return toReturn;
	}

	/**
	 * Adds each non-null part as a MUST clause, so a document must satisfy all of them; when every
	 * part is null, the result is an empty BooleanQuery.
	 */
	protected Query generateQuery(MediaSearchCriteria criteria) {

		BooleanQuery toReturn = new BooleanQuery();

		// generate query related to all field data
		Query fieldedSearch = generateFieldValues(criteria);
		if (fieldedSearch != null) {
			toReturn.add(fieldedSearch, Occur.MUST);
		}

		// Ids from the media group and from the explicit id list are merged into one list, so a
		// document matches if its id equals any of them; a duplicate id only adds a repeated
		// SHOULD clause.
		List<String> specificMedia = new ArrayList<String>();
		if (criteria.getMediaGroup() != null
				&& CollectionUtils.isNotEmpty(criteria.getMediaGroup()
						.getMediaIds())) {
			specificMedia.addAll(criteria.getMediaGroup().getMediaIds());
		}
		if (CollectionUtils.isNotEmpty(criteria.getSpecificMediaIds())) {
			specificMedia.addAll(criteria.getSpecificMediaIds());
		}
		Query q = generateSpecificMediaIdQuery(specificMedia);
		if (q != null) {
			toReturn.add(q, Occur.MUST);
		}

		q = generateLimitByTypeQuery(criteria.getMediaTypeLimit());
		if (q != null) {
			toReturn.add(q, Occur.MUST);
		}

		q = generateLimitByCollectionQuery(criteria.getCollectionLimit());
		if (q != null) {
			toReturn.add(q, Occur.MUST);
		}

		return toReturn;
	}

	/**
	 * Adds one SHOULD phrase clause per collection, so any listed collection matches. Ids are
	 * split into terms the same way as user text, giving an exact token sequence on
	 * mediaCollectionId. Null collections or ids are skipped; if all are skipped, the query has no
	 * clauses.
	 */
	protected Query generateLimitByCollectionQuery(List<MediaCollection> mcs) {

		BooleanQuery toReturn = null;
		if (CollectionUtils.isNotEmpty(mcs)) {
			toReturn = new BooleanQuery();

			for (MediaCollection mc : mcs) {
				if (mc != null && mc.getId() != null) {
					Term[] terms = generateTerms(
							LuceneAttribute.mediaCollectionId.name(),
							mc.getId(), LUCENE_RESERVED_WORDS_DELIMETERS,
							LUCENE_RESERVED_CHARACTER_IGNORE);
					PhraseQuery q = constructPhraseQuery(terms);
					toReturn.add(q, Occur.SHOULD);
				}
			}

		}

		return toReturn;
	}

	/**
	 * Matches any listed media type by the enum constant's name() as a single untokenized term.
	 */
	protected Query generateLimitByTypeQuery(List<MediaType> mediaTypes) {

		BooleanQuery toReturn = null;

		if (CollectionUtils.isNotEmpty(mediaTypes)) {
			toReturn = new BooleanQuery();

			for (MediaType mt : mediaTypes) {
				toReturn.add(new TermQuery(new Term(LuceneAttribute.mediaType
						.name(), mt.name())), Occur.SHOULD);
			}
		}
		return toReturn;
	}

	/**
	 * Works like the collection limit: each id is tokenized into a phrase on the id field and
	 * added as SHOULD, so one matching id is enough.
	 */
	protected Query generateSpecificMediaIdQuery(List<String> mediaIds) {

		BooleanQuery toReturn = null;

		if (CollectionUtils.isNotEmpty(mediaIds)) {

			toReturn = new BooleanQuery();

			for (String mediaId : mediaIds) {
				Term[] terms = generateTerms(LuceneAttribute.id.name(),
						mediaId, LUCENE_RESERVED_WORDS_DELIMETERS,
						LUCENE_RESERVED_CHARACTER_IGNORE);
				PhraseQuery q = constructPhraseQuery(terms);
				toReturn.add(q, Occur.SHOULD);
			}
		}

		return toReturn;
	}

	/**
	 * Builds the field part: each value with at least one search value becomes a clause whose
	 * occurrence follows its condition. Returns null when there are no field values, and an empty
	 * BooleanQuery when every value list is empty.
	 */
	protected Query generateFieldValues(MediaSearchCriteria criteria) {

		BooleanQuery toReturn = null;

		List<SearchFieldValue> searchFieldValues = criteria
				.getSearchFieldValues();
		// Unless the search is W4-filtered, W4 values are appended directly to the list the
		// criteria returns, so they join the loop below; no copy is made here.
		if (!criteria.isW4FilteredSearch()) {
			searchFieldValues.addAll(criteria.getW4SearchFieldValue());
		}

		if (CollectionUtils.isNotEmpty(searchFieldValues)) {
			toReturn = new BooleanQuery();

			for (SearchFieldValue fieldValue : searchFieldValues) {
				if (!CollectionUtils.isEmpty(fieldValue.getSearchValues())) {
					toReturn.add(generateFieldValue(fieldValue, criteria),
							getBooleanClause(fieldValue.getCondition()));
				}
			}
		}

		return toReturn;
	}

	/**
	 * W4 values search every collection field of their W4 type. Other values look up the named
	 * field in the criteria; a null field then targets simpleSearchField through
	 * getProperFieldName.
	 */
	protected Query generateFieldValue(SearchFieldValue fieldValue,
			MediaSearchCriteria criteria) {

		Query toReturn = null;

		if (fieldValue instanceof W4SearchFieldValue) {
			toReturn = generateW4FieldValue((W4SearchFieldValue) fieldValue,
					criteria);
		} else {
			toReturn = generateFieldValue(criteria.getMediaField(fieldValue
					.getField()), fieldValue.getSearchValues(), fieldValue
					.getOperator(), criteria);
		}

		return toReturn;
	}

	/**
	 * Builds one clause per usable value, each with the occurrence from that value's own
	 * condition. String values apply only when the field is null or not a date field. Date ranges
	 * apply only when the field is null or a date field. Any other pairing, or a range missing
	 * either end, is dropped without a clause.
	 */
	protected Query generateFieldValue(MediaField field,
			List<SearchValue> values, Operator operator,
			MediaSearchCriteria criteria) {

		BooleanQuery toReturn = new BooleanQuery();

		if (!CollectionUtils.isEmpty(values)) {
			for (SearchValue sv : values) {

				if ((field == null || !field.isDateField())
						&& sv instanceof SearchStringValue) {

					SearchStringValue ssv = (SearchStringValue) sv;
					// EQUALS gives a term or phrase query, CONTAINS a fuzzy query and STARTS_WITH
					// a prefix query; a null result, meaning no terms were left after tokenizing,
					// adds nothing.
					switch (operator) {
					case EQUALS:
						Query query = constructTermQuery(field, ssv);
						if (query != null) {
							toReturn.add(query, getBooleanClause(sv
									.getCondition()));
						}
						break;
					case CONTAINS:
						query = constrcutFuzzyQuery(field, ssv);
						if (query != null) {
							toReturn.add(query, getBooleanClause(sv
									.getCondition()));
						}
						break;
					case STARTS_WITH:
						query = constrcutPrefixQuery(field, ssv);
						if (query != null) {
							toReturn.add(query, getBooleanClause(sv
									.getCondition()));
						}
						break;
					}
				} else if ((field == null || field.isDateField())
						&& sv instanceof SearchDateRangeValue) {

					if (((SearchDateRangeValue) sv).getStart() != null
							&& ((SearchDateRangeValue) sv).getEnd() != null) {

						if (field != null) {
							// DateTools reduces both ends to year-resolution strings, so this
							// inclusive range covers whole years, including both end years.
							toReturn.add(new RangeQuery(new Term(
									getProperFieldName(field), DateTools
											.dateToString(
													((SearchDateRangeValue) sv)
															.getStart(),
													DateTools.Resolution.YEAR)),
									new Term(getProperFieldName(field),
													DateTools
															.dateToString(
																	((SearchDateRangeValue) sv)
																			.getEnd(),
																	DateTools.Resolution.YEAR)),
									true), getBooleanClause(sv.getCondition()));
						} else {

							// Without a field, the range value's string form is tokenized and
							// searched in simpleSearchField like plain text.
							Query query = constructTermQuery(field, sv);
							if (query != null) {
								toReturn.add(query, getBooleanClause(sv
										.getCondition()));
							}
						}

					}
				}
			}
		} else if (!CollectionUtils.isEmpty(values)) {
			log.error("Error generating Lucene query, no values given!: "
					+ values);
		}

		return toReturn;
	}

	/**
	 * ORs one sub-query per collection field whose W4 type equals the requested one, looking only
	 * at collections in the criteria's collection limit; with no match the result is an empty
	 * BooleanQuery.
	 */
	protected Query generateW4FieldValue(W4SearchFieldValue fieldValue,
			MediaSearchCriteria criteria) {

		BooleanQuery toReturn = new BooleanQuery();

		W4Type type = fieldValue.getW4Field();
		List<MediaField> mediaFields = getMediaFields(criteria
				.getCollectionLimit());
		for (MediaField mediaField : mediaFields) {
			if (mediaField.getType() == type) {
				toReturn.add(generateFieldValue(mediaField, fieldValue
						.getSearchValues(), fieldValue.getOperator(), criteria),
						Occur.SHOULD);
			}
		}

		return toReturn;
	}

	/**
	 * Maps AND to MUST; OR and any other condition map to SHOULD.
	 */
	protected Occur getBooleanClause(Condition condition) {

		switch (condition) {
		case AND:
			return Occur.MUST;
		case OR:
			return Occur.SHOULD;
		default:
			return Occur.SHOULD;
		}
	}

	/**
	 * Resolves the index field name. A null field or empty name maps to simpleSearchField, and a
	 * name equal to AmicoID in any case is upper-cased, so "amicoid" becomes "AMICOID".
	 */
	protected String getProperFieldName(MediaField mf) {

		String toReturn = "simpleSearchField";

		if (mf != null && StringUtils.isNotEmpty(mf.getFieldName())) {
			toReturn = mf.getFieldName();
			if(toReturn.equalsIgnoreCase("AmicoID"))
				toReturn = toReturn.toUpperCase() ; 
		}

		return toReturn;
	}

	/**
	 * Flattens the fields of all non-null collections in list order, skipping collections without
	 * a field list; duplicates are kept.
	 */
	protected List<MediaField> getMediaFields(List<MediaCollection> mcs) {

		List<MediaField> toReturn = new ArrayList<MediaField>();

		if (!CollectionUtils.isEmpty(mcs)) {
			for (MediaCollection mc : mcs) {
				if (mc != null && mc.getMediaFields() != null) {
					toReturn.addAll(mc.getMediaFields());
				}
			}
		}

		return toReturn;
	}

	protected Term[] generateTerms(MediaField field, String value,
			String[] delimeters, String[] ignoreWords) {

		return generateTerms(getProperFieldName(field), value, delimeters,
				ignoreWords);
	}
	
	/**
	 * Splits a value into lowercase terms of one field. A value that is wholly a decimal stays one
	 * term, dot intact. Otherwise each split part loses a leading dot; decimal and file-name-like
	 * parts are kept whole. Every other part loses its ignored characters and a trailing dot, and
	 * is dropped if empty or a stop word. For example, parts "the", "big" and "dog!" give the
	 * terms "big" and "dog". The array is empty when nothing survives, such as for a value made
	 * only of stop words.
	 */
	protected Term[] generateTerms(String fieldName, String value, String[] delimeters, String[] ignoreWords){
		List<Term> terms = new ArrayList<Term>();
		// Template term; createTerm makes each new term on this same field.
		Term term = new Term(fieldName, "");

		Matcher decimalMatcher = DECIMAL_PATTER.matcher(value);
		if (decimalMatcher.matches()) {
			terms.add(term.createTerm(value.trim()));
		} else {
			String[] parts = ParsingUtils.splitIgnoreCaseTrim(value, delimeters);
			for (String part : parts) {
				if (StringUtils.isNotEmpty(part)) {
					part = ParsingUtils.repacePrefix(LUCENE_IGNORE_PREFIX, part, StringUtils.EMPTY);
					decimalMatcher = DECIMAL_PATTER.matcher(part);
					Matcher extentionMatcher = EXTENSION_PATTER.matcher(part);
					if(decimalMatcher.matches() || extentionMatcher.matches()){
						terms.add(term.createTerm(part.toLowerCase().trim()));
					}
					else {
						part = ParsingUtils.replace(ignoreWords, part, StringUtils.EMPTY);
						part = ParsingUtils.repaceSuffix(LUCENE_IGNORE_SUFFIX, part, StringUtils.EMPTY);
						if (StringUtils.isNotEmpty(part)
								&& !ParsingUtils.equalsIgnoreCase(	part,
										LUCENE_RESERVED_WORDS_IGNORE)) {
							terms.add(term.createTerm(part.toLowerCase().trim()));
						}
					}
				}
			}
		}

		return terms.toArray(new Term[0]);
	}

	protected PhraseQuery constructPhraseQuery(MediaField field,
			SearchStringValue ssv) {

		PhraseQuery toReturn = null;

		if (ssv != null) {

			Term[] terms = generateTerms(field, ssv.getStringValue(),
					LUCENE_RESERVED_WORDS_DELIMETERS,
					LUCENE_RESERVED_CHARACTER_IGNORE);

			if (!ArrayUtils.isEmpty(terms)) {
				toReturn = constructPhraseQuery(terms);
			}
		}

		return toReturn;
	}

	/**
	 * Adds terms at consecutive positions, so a match needs them adjacent and in this order;
	 * returns null for no terms.
	 */
	protected PhraseQuery constructPhraseQuery(Term[] terms) {

		PhraseQuery toReturn = null;

		if (!ArrayUtils.isEmpty(terms)) {
			toReturn = new PhraseQuery();
			for (Term t : terms) {
				toReturn.add(t);
			}
		}

		return toReturn;

	}

	/**
	 * A phrase-flagged value always becomes a phrase query, even with one term. Otherwise one term
	 * gives a TermQuery, several give an exact phrase, and none give null.
	 */
	protected Query constructTermQuery(MediaField field, SearchValue sv) {

		Query toReturn = null;

		if (sv != null) {
			Term[] terms = generateTerms(field, sv.getValue(),
					LUCENE_RESERVED_WORDS_DELIMETERS,
					LUCENE_RESERVED_CHARACTER_IGNORE);

			if (sv instanceof SearchStringValue
					&& ((SearchStringValue) sv).isPhrase()) {
				toReturn = constructPhraseQuery(terms);
			} else if (terms.length == 1) {
				toReturn = new TermQuery(terms[0]);
			} else if (terms.length > 1) {
				toReturn = constructPhraseQuery(terms);
			}
		}

		return toReturn;

	}

	/**
	 * A phrase-flagged value becomes an inclusive range whose two ends are both the raw,
	 * untokenized value, so it matches only that exact indexed term; other values fall back to
	 * constructTermQuery.
	 */
	protected Query constructRangeQuery(MediaField field, SearchValue sv) {

		Query toReturn = null;

		if (sv instanceof SearchStringValue
				&& ((SearchStringValue) sv).isPhrase()) {
			Term term = new Term(getProperFieldName(field), sv.getValue());
			toReturn = new RangeQuery(term, term, true);
		} else {
			toReturn = constructTermQuery(field, sv);
		}

		return toReturn;

	}

	/**
	 * Phrase values stay exact phrases with no fuzziness. One term gives one FuzzyQuery; several
	 * give a BooleanQuery in which any fuzzy term may match; no terms give null.
	 */
	protected Query constrcutFuzzyQuery(MediaField field, SearchStringValue ssv) {

		Query toReturn = null;

		if (ssv != null) {

			Term[] terms = generateTerms(field, ssv.getStringValue(),
					LUCENE_RESERVED_WORDS_DELIMETERS,
					LUCENE_RESERVED_CHARACTER_IGNORE);

			if (ssv.isPhrase()) {
				toReturn = constructPhraseQuery(terms);
			} else if (terms.length == 1) {
				toReturn = new FuzzyQuery(terms[0], FUZZY_SEARCH_SLOP);
			} else if (terms.length > 1) {
				BooleanQuery bq = new BooleanQuery();
				for (Term term : terms) {
					bq.add(new FuzzyQuery(term, FUZZY_SEARCH_SLOP),
							Occur.SHOULD);
				}
				toReturn = bq;
			}
		}

		return toReturn;
	}

	/**
	 * Same shape as the fuzzy builder but with prefix queries: for terms "sun" and "set",
	 * documents with a word starting with either match.
	 */
	protected Query constrcutPrefixQuery(MediaField field, SearchStringValue ssv) {

		Query toReturn = null;

		if (ssv != null) {

			Term[] terms = generateTerms(field, ssv.getStringValue(),
					LUCENE_RESERVED_WORDS_DELIMETERS,
					LUCENE_RESERVED_CHARACTER_IGNORE);

			if (ssv.isPhrase()) {
				toReturn = constructPhraseQuery(terms);
			} else if (terms.length == 1) {
				toReturn = new PrefixQuery(terms[0]);
			} else if (terms.length > 1) {
				BooleanQuery bq = new BooleanQuery();
				for (Term term : terms) {
					bq.add(new PrefixQuery(term), Occur.SHOULD);
				}
				toReturn = bq;
			}
		}

		return toReturn;
	}

}
