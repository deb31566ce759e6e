/*
 * Turns a MediaSearchCriteria into a Lucene query string and then into a parsed Query through one
 * shared QueryParser held by a singleton. generateQueryString joins one clause per search field
 * value with each value's condition, ANDs on the W4 facet clauses, wraps the result in
 * parentheses, and then ANDs on limits for specific media ids, media types and collections. Each
 * field clause is built by generateFieldValue, which turns date ranges into bracketed ranges,
 * decorates string values by operator through derivePrefix and deriveSuffix, and lets
 * constrcutSearchTerm pick the target field name. Separate helpers build a restriction filter for
 * the current user and a Sort from the criteria's sort fields.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.DefaultDateField;
import com.selmevia.insight.core.domain.FullTexIndexField;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchDateRangeValue;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchStringValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.W4SearchFieldValue;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.security.permission.PermissionManager;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.solr.schema.LunaFieldType;

public class LuceneSearchCriteriaParserDeprecated {
        /**
         * Condition names taken from the enum, so they are written into the query as upper-case
         * operators.
         */
        protected static final String OR = SearchFieldValue.Condition.OR.name();
        protected static final String AND = SearchFieldValue.Condition.AND.name();
        protected static final String TO = "TO";
        protected static final int LUCENE_MAX_BOOLEAN_COUNT = 6000; // this value will
                                                                    // be set into
                                                                    // BooleanQuery
                                                                    // classes
                                                                    // maxClause's
                                                                    // maxClause
                                                                    // count.
        
        // Singleton instance
        protected static LuceneSearchCriteriaParserDeprecated instance = new LuceneSearchCriteriaParserDeprecated();
        
        // Log
        protected static Log log = LogFactory.getLog(LuceneSearchCriteriaParserDeprecated.class);
        
        /**
         * Matches a bracketed range such as "[a TO b]" anywhere in a string; compiled
         * case-insensitively below.
         */
        protected static final String REGEX_RANGE_DEFINITION = "\\[.+\\sTO\\s.+\\]";
        protected Pattern RANGE_OPERATOR_DEFINITION = Pattern.compile(REGEX_RANGE_DEFINITION, Pattern.CASE_INSENSITIVE);
        // metaDataField._dt:[2010-09-01T00:00:00Z TO 2010-09-01T00:00:00Z]";
        protected Analyzer analyzer;
        /**
         * Shared by every caller of the singleton; parse uses it only while holding its lock.
         */
        protected QueryParser parser;
        /**
         * Appended as "~0.7" by deriveSuffix when a CONTAINS search gets a value that is not a
         * SearchStringValue.
         */
        protected double proximitySearchRange = 0.7;
        /**
         * Read by constrcutSearchTerm to send phrase searches to a field's "_s" variant.
         */
        protected boolean strFieldForExactMatch = false;
        
        
        
        /**
         * Constructor. Uses the query analyzer of {@link LunaFieldType} and a
         * QueryParser that allows leading wildcards.
         */
        protected LuceneSearchCriteriaParserDeprecated() {
                // The parser is created with a null default field, so clauses need an explicit
                // field name; leading wildcards are allowed so user values beginning with * or ?
                // can be parsed.
                this.analyzer = new LunaFieldType().getQueryAnalyzer();
                this.parser = new QueryParser(null, analyzer);
                parser.setAllowLeadingWildcard(true);
                
        }
        
        public static synchronized LuceneSearchCriteriaParserDeprecated getInstance() {
                // The instance is created eagerly, so this only builds a new one if the field has
                // been set to null.
                if (instance == null) {
                        instance = new LuceneSearchCriteriaParserDeprecated();
                }
                return instance;
        }
        
       
        /*
         * returns the lucene sort instance built from the field names of the
         * criteria's sort fields, or null if there are none.
         */
        public Sort getSort(MediaSearchCriteria criteria){
                Sort sort = null;
                SortField[] sortFields = null;
                // Each sort field becomes a SortField on its field name with type AUTO, leaving
                // Lucene to work out the value type; with no sort fields the method returns null.
                if (!CollectionUtils.isEmpty(criteria.getSortFields())) {
                        sortFields = new SortField[criteria.getSortFields().size()];
                        for (int i = 0; i < criteria.getSortFields().size(); i++) {
                                MediaField mediaField = criteria.getSortFields().get(i);
                                sortFields[i] = new SortField(mediaField.getFieldName(), SortField.AUTO);
                        }
                }
                if (!ArrayUtils.isEmpty(sortFields)) {
                        sort = new Sort(sortFields);
                }
                return sort;
        }
        
        /**
         * Parse the MediaSearchCriteria and create a Lucene query string. Then parse
         * the query string with Lucene QueryParser to return the Lucene Query
         * instance.
         * 
         * @param criteria
         * @return Query
         */
        public Query parse(MediaSearchCriteria criteria) throws InvalidParameterException,
                ParseException {
                if ((criteria == null)) {
                        throw new InvalidParameterException("MediaSearchCritera cannot be null!");
                }
                if (CollectionUtils.isEmpty(criteria.getMediaFields())) {
                        throw new InvalidParameterException("MediaSearchCritera contains no media fields!");
                }
                
                // The generated string is also stored on the criteria before parsing, so it stays
                // there even when parsing then throws ParseException.
                String generatedQuery = generateQueryString(criteria);
                
                criteria.setLuceneQueryString(generatedQuery);
                Query query = null;
                
                log.debug("Query:" + generatedQuery);
                if (log.isDebugEnabled()) {
                        log.debug(Thread.currentThread() + " Before parse: " + new Date());
                }
                // The shared parser is used under a lock so concurrent callers cannot interleave
                // parses; the maximum clause count is a static BooleanQuery setting and is reset
                // to 6000 before every parse.
                synchronized (parser) {
                        BooleanQuery.setMaxClauseCount(LUCENE_MAX_BOOLEAN_COUNT);
                        query = parser.parse(generatedQuery);
                        parser.getAnalyzer();
                }
                if (log.isDebugEnabled()) {
                        log.debug(Thread.currentThread() + " 2Before parse: " + new Date());
                }
                
                return query;
        }
        
        public String generateQueryString(MediaSearchCriteria criteria) {
                StringBuilder sb = new StringBuilder();
                
                List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
                // Outside a W4-filtered search the W4 values are appended to the list returned by
                // getSearchFieldValues, so they are matched as ordinary clauses here and again as
                // "_text" facet clauses by facetQueryString.
                if (!criteria.isW4FilteredSearch()) {
                        searchFieldValues.addAll(criteria.getW4SearchFieldValue());
                }
                SearchFieldValue previousFieldValue = null;
                for (SearchFieldValue fieldValue : searchFieldValues) {
                        if (!CollectionUtils.isEmpty(fieldValue.getSearchValues())) {
                                // Field values without search values, and clauses that come back
                                // empty, are skipped without affecting how the next clause is
                                // joined.
                                String clause = generateFieldValue(fieldValue, criteria);
                                // Each clause's own condition joins it to the next clause. The
                                // condition is written only when a non-empty clause follows.
                                if (StringUtils.isNotEmpty(clause)) {
                                        if (previousFieldValue != null) {
                                                sb.append(" " + previousFieldValue.getCondition().name() + " ");
                                        }
                                        sb.append(clause);
                                        previousFieldValue = fieldValue;
                                }
                        }
                }
                // Facet clauses are ANDed onto the field clauses, for example "title:(foo) AND
                // _luna_x_text:\"bar\"", and the whole part is then wrapped in "( ... )".
                String w4Query = facetQueryString(criteria);
                if (w4Query.length() > 0) {
                        sb.append((sb.length() == 0 ? w4Query : " " + AND + " " + w4Query));
                }
                
                if (sb.length() != 0) {
                        sb.insert(0, "( ");
                        sb.append(" )");
                }
                
                // apply any specific media id's selected in the browse criteria
                List specificMedia = new ArrayList();
                // Ids from the media group and from the criteria's specific list are merged into
                // one limit; it is skipped when none of the ids pass the format check in
                // generateSpecificMediaLimit.
                if (criteria.getMediaGroup() != null
                        && CollectionUtils.isNotEmpty(criteria.getMediaGroup().getMediaIds())) {
                        specificMedia.addAll(criteria.getMediaGroup().getMediaIds());
                        // to pick mediagroup, merge with ids in specific media ids list
                }
                if (CollectionUtils.isNotEmpty(criteria.getSpecificMediaIds())) {
                        specificMedia.addAll(criteria.getSpecificMediaIds());
                }
                if (CollectionUtils.isNotEmpty(specificMedia)) {
                        String specificMediaLimit = generateSpecificMediaLimit(specificMedia);
                        if (StringUtils.isNotEmpty(specificMediaLimit)) {
                                if (sb.length() != 0) {
                                        sb.append(" " + AND + " ");
                                }
                                sb.append("( " + specificMediaLimit + " )");
                        }
                }
                
                // apply media type and collection limits
                if (!CollectionUtils.isEmpty(criteria.getMediaTypeLimit())) {
                        // Each limit is joined with AND only when something precedes it, so a
                        // criteria with only a collection limit yields just that limit clause.
                        if (sb.length() != 0) {
                                sb.append(" " + AND + " ");
                        }
                        sb.append(generateMediaTypeLimit(criteria.getMediaTypeLimit()));
                }
                if (!CollectionUtils.isEmpty(criteria.getCollectionLimit())) {
                        if (sb.length() != 0) {
                                sb.append(" " + AND + " ");
                        }
                        sb.append(generateCollectionLimit(criteria.getCollectionLimit()));
                }
                
                String generatedQueryString = sb.toString();
                log.info("generatedQueryString = " + generatedQueryString);
                return generatedQueryString;
        }
        
        // Builds a query matching unrestricted records and those restricted to the criteria's user; empty for super admins.
		public String generateRestrictionQuery(MediaSearchCriteria criteria) {
			// If no subject can be obtained, or its role check throws, the user is treated as not
			// a super admin and the filter is built.
			boolean isSuperAdmin = false;
			try {
				Subject subject = SecurityUtils.getSubject();
				isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());
			} catch (Exception e) {
				log.error("No subject obtained");
			}

			if (isSuperAdmin) {
				return "";
			}
			// Records with no restriction value always match; each clause that follows widens the
			// filter with OR.
			String filterQuery = "(*:* AND -_luna_record_restricted_to:*)";
			Authenticable authenticable = criteria.getAuthenticable();
			if (authenticable != null) {
				int credId = authenticable.getCredentialsId();
				// For credentials id 5 this adds " OR ( *:* AND _luna_record_restricted_to:5)".
				filterQuery += " OR ( *:* AND _luna_record_restricted_to:" + credId + ")";

				if (authenticable instanceof User) {
					String username = ((User)authenticable).getUsername();
					if (username != null) {
						// The username is escaped so characters with query meaning in it stay
						// literal, and it is matched both as a restriction value and as collection
						// owner.
						String escapedUsername = QueryParser.escape(username);
						filterQuery += " OR ( *:* AND _luna_record_restricted_to:" + escapedUsername + ")";
						filterQuery += " OR ( *:* AND _luna_collection_owner:" + escapedUsername + ")";
					}
				}
			}
			
			log.info("restriction query = "+filterQuery);
			return filterQuery;
		}  
        
        protected String facetQueryString(MediaSearchCriteria criteria){
                StringBuilder sb = new StringBuilder();
                String temp;
                // Each W4 field's values become one AND-joined group, and the groups are ANDed
                // together; a null list gives "".
                List<W4SearchFieldValue> w4SearchFieldValueList = criteria.getW4SearchFieldValue();
                if (w4SearchFieldValueList != null) {
                        for (W4SearchFieldValue w4fv : w4SearchFieldValueList) {
                                temp = w4SearchFieldValue(w4fv, criteria.isW4FilteredSearch());
                                sb.append((sb.length() == 0 ? temp : " " + AND + " " + temp));
                        }
                }
                
                log.debug("w4FieldQueryString: " + sb.toString());
                
                return sb.toString();
        }
        
        protected String w4SearchFieldValue(W4SearchFieldValue w4fv, boolean isW4FilteredSearch) {
                StringBuilder sb = new StringBuilder();
                
                MediaField.W4Type type = w4fv.getW4Field();
                List<SearchValue> searchValueList = w4fv.getSearchValues();
                
                for (SearchValue sv : searchValueList) {
                        // The field name is "_luna_" plus the lower-cased W4 type, with "_text"
                        // added outside a filtered search; each value is escaped and quoted, so
                        // two values give 'f:"a" AND f:"b"'.
                        String facetQuery = ("_luna_" + type.toString().toLowerCase()) + (isW4FilteredSearch ? "" : "_text") + ":\"" + preValueForLucene(String.valueOf(sv.getValue()))
                                + "\"";
                        log.debug(facetQuery);
                        sb.append((sb.length() == 0 ? facetQuery : " " + AND + " " + facetQuery));
                }
                return sb.toString();
        }
        
        protected String generateCollectionLimit(List<MediaCollection> collections) {
                StringBuilder sb = new StringBuilder();
                
                // For collections c1 and c2 this gives '( field:"c1" OR field:"c2" ) ' where field
                // is the collection id attribute; a tilde in an id is escaped, so "a~b" becomes
                // "a\~b".
                if (!CollectionUtils.isEmpty(collections)) {
                        sb.append("( ");
                        for (MediaCollection mc : collections) {
                                if (mc != null) {
                                        sb.append(LuceneDocumentFactory.LuceneAttribute.mediaCollectionId
                                                .getAttributeName()
                                                + ":\"" + mc.getId().replaceAll("\\~", "\\\\~") + "\" ");
                                        // OR is written after every element that is not equal to
                                        // the last one in the list; null entries are skipped.
                                        if (!mc.equals(collections.get(collections.size() - 1))) {
                                                sb.append(OR + " ");
                                        }
                                }
                        }
                        sb.append(") ");
                }
                
                return sb.toString();
        }
        
        protected String generateMediaTypeLimit(List<Media.MediaType> mediaTypes) {
                StringBuilder sb = new StringBuilder();
                
                // Built like the collection limit, quoting each media type's toString value and
                // joining them with OR inside parentheses.
                if (!CollectionUtils.isEmpty(mediaTypes)) {
                        sb.append("( ");
                        for (Media.MediaType mt : mediaTypes) {
                                if (mt != null) {
                                        sb.append(LuceneDocumentFactory.LuceneAttribute.mediaType
                                                .getAttributeName()
                                                + ":\"" + mt.toString() + "\" ");
                                        if (!mt.equals(mediaTypes.get(mediaTypes.size() - 1))) {
                                                sb.append(OR + " ");
                                        }
                                }
                        }
                        sb.append(") ");
                }
                return sb.toString();
        }
        
        protected String generateSpecificMediaLimit(List ids) {
                StringBuilder sb = new StringBuilder();
                if (CollectionUtils.isNotEmpty(ids)) {
                        for (Object id : ids) {
                                // Only String ids that pass the media id format check are used;
                                // each is escaped, quoted and joined with OR, giving for example
                                // 'id_sortable:("a" OR "b" )'.
                                if (id instanceof String
                                        && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
                                        if (sb.length() != 0) {
                                                sb.append(" " + OR + " ");
                                        }
                                        sb.append("\"" + preValueForLucene((String) id) + "\"");
                                }
                        }
                        // With no valid id the result is "", which the caller treats as no limit.
                        if (sb.length() != 0) {
                                sb.insert(0, LuceneDocumentFactory.LuceneAttribute.id.name()
                                        + "_sortable:(");
                                sb.append(" )");
                        }
                }
                String query = sb.toString();
                log.debug("generateSpecificMediaLimit(..): query = " + query);
                return query;
        }
        
        protected String generateFieldValue(SearchFieldValue fieldValue,
                MediaSearchCriteria criteria) {
                String toReturn = "";
                // A W4 value expands over the collection-limited media fields of its type; a
                // collection id field uses only the first search value, quoted with tildes
                // escaped; any other field is looked up on the criteria by name and built from all
                // its values.
                if (fieldValue instanceof W4SearchFieldValue) {
                        toReturn = generateW4FieldValue((W4SearchFieldValue) fieldValue, criteria);
                } else if (fieldValue.getField().equals(
                        LuceneDocumentFactory.LuceneAttribute.mediaCollectionId.getAttributeName())) {
                        toReturn = LuceneDocumentFactory.LuceneAttribute.mediaCollectionId
                                .getAttributeName()
                                + ":\""
                                + fieldValue.getSearchValues().get(0).toString()
                                .replaceAll("\\~", "\\\\~") + "\" ";
                } else {
                        toReturn = generateFieldValue(
                                criteria.getMediaField(fieldValue.getField()),
                                fieldValue.getSearchValues(), fieldValue.getOperator(), criteria);
                }
                return toReturn;
        }
        
        protected String generateW4FieldValue(W4SearchFieldValue fieldValue,
                MediaSearchCriteria criteria) {
                StringBuilder sb = new StringBuilder();
                
                MediaField.W4Type type = fieldValue.getW4Field();
                
                // Only fields of the collections in the criteria's collection limit are searched,
                // so without a collection limit the clause is empty and is dropped by the caller.
                List<MediaField> mediaFields = getMediaFields(criteria.getCollectionLimit());
                for (MediaField mediaField : mediaFields) {
                        if (mediaField.getType() == type) {
                                String generatedFieldValue = generateFieldValue(mediaField,
                                        fieldValue.getSearchValues(), fieldValue.getOperator(),
                                        criteria);
                                // Matches in several fields are ORed and the group is wrapped in
                                // parentheses.
                                if (StringUtils.isNotEmpty(generatedFieldValue)) {
                                        if (sb.length() != 0) {
                                                sb.append(" " + OR + " ");
                                        }
                                        sb.append(generatedFieldValue);
                                }
                        }
                }
                if (sb.length() > 0) {
                        sb.insert(0, "( ");
                        sb.append(" )");
                }
                
                return sb.toString();
        }
        
        protected String derivePrefix(SearchValue ssv, SearchFieldValue.Operator operator){
                String prefix = "";
                // Only a phrase string value opens with a quote; every listed operator adds
                // nothing in front, and a null value gives "".
                if (ssv != null) {
                        if (ssv instanceof SearchStringValue
                                && ((SearchStringValue) ssv).isPhrase()) {
                                prefix = "\"";
                        } else {
                                switch (operator) {
                                case EQUALS:
                                        prefix = "";
                                        break;
                                case CONTAINS:
                                        prefix = "";
                                        break;
                                case STARTS_WITH:
                                        prefix = "";
                                        break;
                                }
                        }
                }
                return prefix;
        }
        
        protected String deriveSuffix(SearchValue ssv, SearchFieldValue.Operator operator){
                String suffix = "";
                // A phrase is closed with a quote and slop 0; otherwise EQUALS adds nothing,
                // STARTS_WITH adds "*" (so "foo" becomes "foo*"), and CONTAINS adds nothing for a
                // plain string value and "~0.7" for any other value type.
                if (ssv != null) {
                        if (ssv instanceof SearchStringValue
                                && ((SearchStringValue) ssv).isPhrase()) {
                                suffix = "\"~0";
                        } else {
                                switch (operator) {
                                case EQUALS:
                                        suffix = "";
                                        break;
                                case CONTAINS:
                                        if (ssv instanceof SearchStringValue
                                                && !((SearchStringValue) ssv).isPhrase()) {
                                                suffix = "";
                                        } else {
                                                suffix = "~" + proximitySearchRange; // proximity search
                                        }
                                        break;
                                case STARTS_WITH:
                                        suffix = "*";
                                        break;
                                }
                        }
                }
                return suffix;
        }
        
        protected String generateFieldValue(MediaField field, List<SearchValue> values,
                SearchFieldValue.Operator operator, MediaSearchCriteria criteria){
                StringBuilder sb = new StringBuilder();
                
                if (!CollectionUtils.isEmpty(values)) {
                        List<String> stringValues = new ArrayList<String>();
                        String value, prefix, suffix, temp;
                        boolean isPhrase = false;
                        for (SearchValue sv : values) {
                                // Date ranges are formatted in UTC as "yyyy-MM-dd'T'HH:mm:ss'Z'"
                                // and written as "[start TO end]"; the range is kept only when
                                // both ends are non-null, and a formatting failure is logged and
                                // printed.
                                if (sv instanceof SearchDateRangeValue) {
                                        String start = "";
                                        String end = "";
                                        try {
                                                DateFormat df = new SimpleDateFormat(
                                                        "yyyy-MM-dd'T'HH:mm:ss'Z'");
                                                
                                                Date dateStart = ((SearchDateRangeValue) sv).getStart();
                                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                start = df.format(dateStart);
                                                
                                                Date dateEnd = ((SearchDateRangeValue) sv).getEnd();
                                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                end = df.format(dateEnd);
                                        } catch (Exception e) {
                                                log.debug("generateFieldValue(): " + e.getMessage());
                                                e.printStackTrace();
                                        }
                                        temp = "[" + start + " " + TO + " " + end + "]";
                                        
                                        if (((SearchDateRangeValue) sv).getStart() != null
                                                && ((SearchDateRangeValue) sv).getEnd() != null) {
                                                stringValues.add(temp);
                                        }
                                } else if (field != null && !(sv instanceof SearchStringValue)) {
                                        continue;
                                } else
                                {
                                        
                                        prefix = derivePrefix(sv, operator);
                                        suffix = deriveSuffix(sv, operator);
                                        
                                        // The value's own condition is appended unless it equals
                                        // the last value, so values "foo" (AND) and "bar" under
                                        // STARTS_WITH give the pieces "foo* AND " and "bar*".
                                        value = prefix + sv.getValue() + suffix;
                                        if (!sv.equals(values.get(values.size() - 1))) {
                                                value += " " + sv.getCondition() + " ";
                                        }
                                        
                                        if (sv instanceof SearchStringValue && ((SearchStringValue) sv).isPhrase()) {
                                                // One phrase value marks the whole field as a phrase
                                                // search for constrcutSearchTerm.
                                                isPhrase = true;
                                        }
                                        stringValues.add(value);
                                }
                        }
                        if (CollectionUtils.isNotEmpty(stringValues)) {
                                // The pieces are joined and given a field name by
                                // constrcutSearchTerm; if every value was skipped, the result is
                                // "".
                                sb.append(constrcutSearchTerm(field, stringValues, isPhrase));
                        }
                } else if (!CollectionUtils.isEmpty(values) && sb.length() > 0) {
                        sb.insert(0, "( ");
                        sb.append(" )");
                }
                
                return sb.toString();
        }
        
        protected String constrcutSearchTerm(MediaField mf, List<String> stringValues,
                boolean isPhrase){
                StringBuilder sb = new StringBuilder();
                boolean isWildCardSearch = false;
                for (int i = 0; i < stringValues.size(); i++) {
                        // Any value with * or ? is lower-cased, and the flag then applies to the
                        // whole field, sending it to the sortable field below.
                        if (isWildCardSearch(stringValues.get(i))) {
                                isWildCardSearch = true;
                                String original = stringValues.get(i);
                                String lowered = original.toLowerCase();
                                // A trailing condition operator keeps its case so it stays an operator.
                                for (SearchFieldValue.Condition c : SearchFieldValue.Condition.values()) {
                                        String op = " " + c.name() + " ";
                                        if (original.endsWith(op)) {
                                                // For example "Foo* AND " becomes "foo* AND " rather
                                                // than "foo* and ".
                                                lowered = original.substring(0, original.length() - op.length()).toLowerCase() + op;
                                                break;
                                        }
                                }
                                stringValues.set(i, lowered);
                                
                        }
                }
                // if (field is type of full text search)
                if (mf != null && mf instanceof FullTexIndexField) {
                        sb.append("fullTextSearchField:");
                        sb.append("("
                                + ParsingUtils.toDelimitedString(stringValues, "",
                                        " ") + ")");
                }
                // if (field is type of date field)
                else if (mf != null && mf instanceof DefaultDateField) {
                        sb.append("defaultDateField:");
                        sb.append("("
                                + ParsingUtils.toDelimitedString(stringValues, "",
                                        " ") + ")");
                } else if (mf == null) {
                        sb.append("simpleSearchField:");
                        sb.append("("
                                + ParsingUtils.toDelimitedString(stringValues, "",
                                        " ") + ")");
                } else if (isRangeSearch(ParsingUtils.toDelimitedString(stringValues,
                        "", " "))) {
                        // range searches go to the '_dt' field, except for the processed date field
                        String luceneFieldName = prepFieldNameForLucene(mf.getFieldName());
                        if (!"_processedDateMilli"
                                .equals(luceneFieldName)) {
                                luceneFieldName += "_dt";
                        }
                        sb.append(luceneFieldName + ":");
                        sb.append(ParsingUtils.toDelimitedString(stringValues, "",
                                " "));
                }
                // otherwise search the field itself, its '_s' field for exact phrases
                // or its sortable field for wildcards
                else {
                        // A phrase goes to the "_s" field only when strFieldForExactMatch is on;
                        // otherwise wildcard values go to the sortable field, and anything else to
                        // the escaped field name itself.
                        sb.append(prepFieldNameForLucene(mf.getFieldName())
                                + (isPhrase && strFieldForExactMatch ? "_s"
                                        : isWildCardSearch ? PublisherMedia._SORTABLE : "")
                                + ":");
                        sb.append("("
                                + ParsingUtils.toDelimitedString(stringValues, "",
                                        " ") + ")");
                }
                return sb.toString();
        }
        
        protected MediaField getProperField(String fieldName,
                Collection<MediaField> mediaFields){
                MediaField toReturn = null;
                // Returns the first field whose field name or display name equals the given name,
                // ignoring case; when none does, the miss is logged and null is returned.
                for (MediaField mf : mediaFields) {
                        if (mf != null
                                && (StringUtils.equalsIgnoreCase(fieldName, mf.getFieldName()) || StringUtils
                                .equalsIgnoreCase(fieldName, mf.getDisplayName()))) {
                                toReturn = mf;
                                break;
                        }
                }
                if (toReturn == null) {
                        log.info("Unable to locate media field [" + fieldName + "] in "
                                + mediaFields);
                }
                return toReturn;
        }
        
        protected List<MediaField> getMediaFields(List<MediaCollection> mcs){
                List<MediaField> toReturn = new ArrayList<MediaField>();
                // Null collections and collections without fields are skipped, so the result is
                // empty, never null.
                if (!CollectionUtils.isEmpty(mcs)) {
                        for (MediaCollection mc : mcs) {
                                if (mc != null && mc.getMediaFields() != null) {
                                        toReturn.addAll(mc.getMediaFields());
                                }
                        }
                }
                return toReturn;
        }
        
        protected String preValueForLucene(String value) {
                // Escape the value for QueryParser
                value = QueryParser.escape(value);
                return value;
        }
        
        protected String prepFieldNameForLucene(String fieldName) {
                
                // Escape the String for QueryParser
                fieldName = QueryParser.escape(fieldName);
                return fieldName;
        }
        
        protected boolean isRangeSearch(String value){
                Matcher m = RANGE_OPERATOR_DEFINITION.matcher(value);
                // find rather than matches, so a range inside longer text also counts.
                if (m.find()) {
                        return true;
                }
                return false;
        }
        
        protected boolean isWildCardSearch(String value){
                if (value != null) {
                        // A null value is never treated as a wildcard search.
                        return (value.contains("*") || value.contains("?"));
                }
                return false;
        }
        
       /**
        * When set to true, phrase searches on a media field are made on its "_s"
        * field rather than on the general field.
        * 
        * @param strFieldForExactMatch
        */
        public void setStrFieldForExactMatch(boolean strFieldForExactMatch) {
                this.strFieldForExactMatch = strFieldForExactMatch;
        }
}
