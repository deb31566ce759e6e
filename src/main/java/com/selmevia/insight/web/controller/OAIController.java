/*
 * Answers OAI-PMH harvesting requests by turning the "verb" parameter and its arguments into a
 * Spring model for the OAI view. dispatchRequest checks the arguments, maps bad input to OAI error
 * codes and hands valid requests to one handler per verb. ListIdentifiers, ListRecords and
 * GetRecord all go through handleListRecords, which limits the search to the collections of the
 * session's authenticated entity, builds a MediaSearchCriteria with an optional date range and
 * fetches one page from the facade. Paging uses a resumption token holding a numeric offset,
 * optionally preceded by a metadata prefix and a colon. Most protocol errors travel in the model's
 * "error" entry, but collection access problems switch to accessErrorView.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.insight.core.utils.MediaSearchUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.lucene.document.DateTools;
import org.springframework.dao.DataAccessException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * This class controls all the OAI requests.
 *
 */
public class OAIController extends MultiActionController {

	protected InsightFacade insight;
	/**
	 * Page size for each search and the step between resumption tokens; handleListRecords rejects
	 * a token that is not a multiple of it.
	 */
	protected int resultSize = 50;
	protected String oaiView = "oaiView";
	protected String accessErrorView = "accessErrorView";
	public static final String OAIPrefix = "oai_dc";
	/**
	 * Used as the earliest datestamp in Identify, as the default lower bound when only "until" is
	 * given, and as the cut-off below which validDate reports noRecordsMatch.
	 */
	public static final String DEFAULT_TIME = "1979-01-01T00:00:00Z";
	/**
	 * Synthetic field added to every search so that each result carries its processing timestamp,
	 * which findFieldValue then reads into timeMap.
	 */
	public static final String TIMESTAMP_FIELD_NAME = "_processedDateMilli";
	public static final String RESUMPTION_TOKEN_DELIMITER = ":";
	public static final String ERROR_BAD_ARGUMENT = "badArgument";
	public static final String ERROR_BAD_VERB = "badVerb";
	public static final String ERROR_BAD_RESUMPTION_TOKEN = "badResumptionToken";
	public static final String ERROR_NO_RECORDS_MATCH = "noRecordsMatch";
	public static final String ERROR_ID_DOES_NOT_EXIST = "idDoesNotExist";
	public static final String ERROR_CANNOT_DESSEMINATE_FORMAT = "cannotDisseminateFormat";

	/**
	 * Order matters for parseDate: the day-only pattern is tried first, and a full timestamp falls
	 * through to the second pattern because its trailing characters are left unparsed.
	 */
	protected static final String[] DATE_PATTERNS = { "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss'Z'" };

	/**
	 * @param oaiView
	 *            the oaiView to set
	 */
	public void setOaiView(String oaiView) {
		this.oaiView = oaiView;
	}

	/**
	 * @param insight
	 *            the insight to set
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}

	/**
	 * Handles responds to "Identify" OAI request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView handleIdentifyRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);
		// The base URL is the servlet context path with "/oai" appended, not a value read from
		// configuration.
		mv.addObject("baseURL", ParameterManager.getWebAppServletContext(request) + "/oai");
		mv.addObject("repositoryName", insight.getOaiRepositoryName());
		mv.addObject("protocolVersion", "2.0");
		mv.addObject("earliestDatestamp", DEFAULT_TIME);
		mv.addObject("deletedRecord", "no");
		mv.addObject("granularity", "YYYY-MM-DDThh:mm:ssZ");
		mv.addObject("adminEmail", insight.getOaiRepositoryAdminEmail());
		mv.addObject("verb", "Identify");

		return mv;
	}

	/**
	 * This is the main dispatcher, which is used to delegate the requests.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView dispatchRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);
		// A missing verb yields badVerb, and so does any verb no branch below recognises, because
		// errType is still empty when the method reaches its end.
		String verb = request.getParameter("verb");
		String errType = "";

		if (verb == null) {
			mv.addObject("error", ERROR_BAD_VERB);
			return mv;
		}

		if (verb.equalsIgnoreCase("Identify")) {
			return handleIdentifyRequest(request, response);
		} else if (verb.equalsIgnoreCase("ListSets")) {
			return handleListSetsRequest(request, response);
		} else if (verb.equalsIgnoreCase("ListMetadataFormats")) {
			return handleListMetadataFormatsRequest(request, response);
		} else if (verb.equalsIgnoreCase("GetRecord")) {
			// GetRecord needs both metadataPrefix and identifier; if either is missing, errType
			// becomes badArgument and the ListIdentifiers and ListRecords checks below do not
			// match this verb.
			String prefix = request.getParameter("metadataPrefix");
			String identifier = request.getParameter("identifier");
			if (prefix != null && identifier != null) {
				return handleGetRecordRequest(request, response);
			} else {
				errType = ERROR_BAD_ARGUMENT;
			}
		}
		
		if (verb.equalsIgnoreCase("ListIdentifiers")) {
			String from = request.getParameter("from");
			String until = request.getParameter("until");
			String token = request.getParameter("resumptionToken");

			// A date range takes priority over the token here, so a token sent alongside from or
			// until is not validated at this stage.
			if (from != null || until != null) {
				errType = validDate(from, until);
			} else if (token != null) {
				if (!isValidResumptionToken(token)) {
					errType = ERROR_BAD_RESUMPTION_TOKEN;
				}
			}

			if (errType.equalsIgnoreCase("")) {
				return handleListIdentifiersRequest(request, response);
			}
		}
		
		if (verb.equalsIgnoreCase("ListRecords")) {
			String from = request.getParameter("from");
			String until = request.getParameter("until");
			String prefix = request.getParameter("metadataPrefix");
			String token = request.getParameter("resumptionToken");

			// ListRecords needs either a metadataPrefix or a resumption token, and an empty prefix
			// counts as invalid even when a token is present.
			if (prefix == null && token == null || (prefix != null && prefix.length() == 0)) {
				errType = ERROR_BAD_ARGUMENT;
			} else if (from != null || until != null) {
				errType = validDate(from, until);
			} else if (token != null) {
				if (!isValidResumptionToken(token)) {
					errType = ERROR_BAD_RESUMPTION_TOKEN;
				}
			}

			if (errType.equalsIgnoreCase("")) {
				return handleListRecordsRequest(request, response);
			}

		}
		if (errType.length() == 0) {
			errType = ERROR_BAD_VERB;
		}

		mv.addObject("error", errType);
		return mv;

	}

	/**
	 * Main handler for the <code>ListIdentifiers</code> request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView handleListIdentifiersRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			DataAccessException {
		return (handleListRecords(request, response, "ListIdentifiers"));
	}

	/**
	 * Main handler for the <code>GetRecord</code> request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView handleGetRecordRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		return (handleListRecords(request, response, "GetRecord"));
	}

	/**
	 * Main handler for the <code>ListSets</code> request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView handleListSetsRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		// The loop only logs the collections; its cast assumes every element is a MediaCollection
		// and would throw otherwise.
		List collections = authenticable.getMediaCollections();

		for (Object mcObject : collections) {
			MediaCollection mc = (MediaCollection) mcObject;
			logger.info(mc);
		}

		mv.addObject("sets", collections);
		mv.addObject("verb", "ListSets");

		return mv;
	}

	/**
	 * Main handler for the <code>ListRecords</code> request.
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws ServletException
	 * @throws DataAccessException
	 */
	public ModelAndView handleListRecordsRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, DataAccessException {
		return handleListRecords(request, response, "ListRecords");
	}

	public ModelAndView handleListMetadataFormatsRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			DataAccessException {
		ModelAndView mv = new ModelAndView(oaiView);

		String identifier = request.getParameter("identifier");
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		List collections = authenticable.getMediaCollections();
		if (identifier != null) {
			// Appends the collection looked up by identifier to the list obtained from the session
			// entity before handing it to the view.
			collections.add(insight.getMediaCollection(identifier));
		}

		mv.addObject("verb", "ListMetadataFormats");
		mv.addObject("identifier", identifier);
		mv.addObject("collections", collections);

		return mv;
	}

	/**
	 * Helper method to actually create an OAIherd XML body, which can be returned to the user.The decision whether 
	 * this is a full response or partial response would be handled by caller of the method.
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	private ModelAndView handleListRecords(HttpServletRequest request, HttpServletResponse response, String type) {
		ModelAndView mv = new ModelAndView(oaiView);

		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		List<MediaCollection> collections = authenticable.getMediaCollections();
		String from = request.getParameter("from");
		String until = request.getParameter("until");
		String prefix = request.getParameter("metadataPrefix");
		String set = request.getParameter("set");
		String identifier = request.getParameter("identifier");
		String resumptionToken = request.getParameter("resumptionToken");
		String query = "";
		String errType = "";

		HashMap<String, String> timeMap = new HashMap<String, String>();

		// Offset of the first result to fetch; it stays 0 when there is no token or the token's
		// number is not positive, for example "-50".
		int token = 0;
		try {
			String[] strTok = null;

			if (resumptionToken != null) {
				strTok = resumptionToken.split(RESUMPTION_TOKEN_DELIMITER);
			}
			// A token without a colon is a bare offset, so "100" gives token 100; a non-numeric
			// value throws, is caught below and sets badResumptionToken while processing
			// continues.
			if (strTok != null && strTok.length == 1 && resumptionToken != null && Integer.parseInt(strTok[0]) > 0) {

				token = Integer.parseInt(strTok[0]);
			}
			// A two-part token such as "oai_dc:50" sets token to 50 and replaces the request's
			// metadataPrefix with "oai_dc".
			if (strTok != null && strTok.length == 2) {
				if (resumptionToken != null && Integer.parseInt(strTok[1]) > 0) {
					token = Integer.parseInt(strTok[1]);
				}
				prefix = strTok[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			errType = ERROR_BAD_RESUMPTION_TOKEN;
		}

		List<MediaCollection> mc = new ArrayList<MediaCollection>();

		
		// GetRecord narrows the search to the one accessible collection derived from the
		// identifier; if that collection is not in the entity's list, the lookup returns null and
		// the null is removed next.
		if (type.contains("GetRecord") && identifier != null) {
			mc.add(getMediaCollectionFromList(collections, InsightCoreUtils.getCollectionIdFromLunaMediaId(identifier)));
		} else if (set != null) {
			
			mc.addAll(MediaCollectionUtils.getSelectedCollections(collections, set));
		} else {
			
			mc.addAll(collections);
		}
			// Removing nulls lets an unmatched GetRecord collection leave an empty list instead of
			// a null entry.
			mc.removeAll(Collections.singleton(null));
		
		if (mc == null || mc.size() == 0) {
			// An empty selection sends list requests to the access error view, while GetRecord
			// carries on with no collections, so the search can report idDoesNotExist later.
			if (!type.contains("GetRecord")) {
				mv = new ModelAndView(accessErrorView);
				mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.OAI_REQUESTED_COLLECTION_NOT_ACCESSIBLE, request));
				return mv;
			}
			
		} else if (mc.size() > 1 && set != null) {
			mv = new ModelAndView(accessErrorView);
			mv.addObject("error", WebMessageManager.getMessage(MessageManager.MessageKeys.OAI_MULTIPLE_COLLECTIONS_SELECTED, request));
			return mv;
		}

		// Dublin Core field relations for the chosen collections are passed to the view for
		// mapping fields to the output format.
		List<MediaFieldRelation> mfr = insight.getMediaFieldRelations(mc, "DUBLIN CORE");

		MediaSearchCriteria msc = new MediaSearchCriteria();
		List<MediaField> mediaFields = insight.getMediaFields(mc);
		mediaFields.add(new MediaField(0, 0, TIMESTAMP_FIELD_NAME, TIMESTAMP_FIELD_NAME, 0));
		logger.info("media Fields:" + mediaFields + "(" + mediaFields.size() + ")");
		msc.setMediaFields(mediaFields);
		MediaSearchUtils.addFacetsToSeachCriteria(request, msc);
		addSortFieldsToSeachCriteria(mc, msc);

		// When exactly one bound is given, the other is filled in: a missing "until" becomes the
		// current time rounded to the second, and a missing "from" becomes DEFAULT_TIME.
		if ((from == null) ^ (until == null)) {
			if (until == null) {
				Date dateUntil = new Date(System.currentTimeMillis());
				dateUntil = DateTools.round(dateUntil, DateTools.Resolution.SECOND);
				until = formatDate(dateUntil);
			} else {
				from = DEFAULT_TIME;
			}
		}

		// Both bounds are normalised to the full UTC seconds form, so a day-only value becomes
		// that day at midnight UTC in the query range "from...until".
		if ((from != null && parseDate(from) == null) || (until != null && parseDate(until) == null)) {
			errType = ERROR_BAD_ARGUMENT;
		} else if (from != null && until != null) {
			query += "_processedDateMilli=" + formatDate(parseDate(from)) + "..." + formatDate(parseDate(until));
		}

		// An identifier restricts the criteria to that single media; otherwise the date query,
		// possibly empty, is parsed against the selected collections.
		try {
			if (identifier != null && identifier.length() > 0) {
				List ids = new ArrayList();
				ids.add(identifier);
				msc.findSpecificMedia(ids, mc);
			} else {
				msc.parse(query, mc);
			}
		} catch (InvalidSearchQuery isc) {
			errType = ERROR_BAD_ARGUMENT;
		}

		// Whenever no date range was built, findAllMedia is applied to the criteria, whichever
		// branch ran above.
		if (query.length() == 0) {
			try {
				msc.findAllMedia(mc);
			} catch (InvalidSearchQuery ex) {
				Logger.getLogger(OAIController.class.getName()).log(Level.SEVERE, null, ex);
			}
		}

		// The token serves as the offset into the result set and resultSize as the page length,
		// matching the nextToken arithmetic at the end.
		MediaSearchResult sr = insight.findMedia(msc, token, resultSize);
		List<MediaResult> results = new ArrayList<MediaResult>();

		// Later checks overwrite earlier ones, so the reported error is the last that applies:
		// noRecordsMatch, then idDoesNotExist, then cannotDisseminateFormat. The results are still
		// collected whatever the error is.
		if ((sr == null) || (sr.getSize() == 0)) {
			errType = ERROR_NO_RECORDS_MATCH;
		}
		
		if ((identifier != null) && ((sr == null) || 
				(sr.getSize() == 0))) {
			errType = ERROR_ID_DOES_NOT_EXIST;
		}

		// A prefix is accepted when it equals oai_dc or selects at least one of the chosen
		// collections through getSelectedCollections.
		if (prefix == null || (!prefix.equals(OAIPrefix) && (MediaCollectionUtils.getSelectedCollections(mc, prefix).size() == 0))) {
			errType = ERROR_CANNOT_DESSEMINATE_FORMAT;
		}
		// Only when no other error was found, a token that is off the page grid is rejected: with
		// resultSize 50, token 75 leaves remainder 25 and gives badResumptionToken.
		if (errType.equalsIgnoreCase("") && resumptionToken != null && token % resultSize > 0) {
			errType = ERROR_BAD_RESUMPTION_TOKEN;
		}
		int totalNumberOfResults = 0;
		if (sr != null) {
			// The total prefers the full id array of the search result, because getResults holds
			// only the current page.
			totalNumberOfResults = sr.getResultIds() != null ? sr.getResultIds().length : sr.getResults().size();
			logger.debug("oai result size: " + sr.getSize() + " - " + sr.getResults().size() + " | " + totalNumberOfResults);
			
			for (Iterator it = sr.getResults().iterator(); it.hasNext();) {
				MediaResult res = (MediaResult) it.next();
				String date = findFieldValue(TIMESTAMP_FIELD_NAME, res);
				timeMap.put(res.getIdentity().toString(), date);
				// Full records replace the search result with the complete media.
				Object record = res;
				// "ListRecords" and "GetRecord" both contain "record" once lowercased, so they
				// load the full media; "ListIdentifiers" keeps the lighter search result.
				if (type.toLowerCase().contains("record")) {
					record = insight.getMedia(SessionManager.getCredentials(request), res.getIdentity(), true);
				}
				((List) results).add(record);
			}
		}

		mv.addObject("error", errType);
		mv.addObject("verb", type);
		mv.addObject("identifier", identifier);
		mv.addObject("metadataPrefix", prefix);
		mv.addObject("set", set);
		mv.addObject("from", from);
		mv.addObject("until", until);
		mv.addObject("collections", mc);
		mv.addObject("mediaFieldRelations", mfr);
		mv.addObject("results", results);
		mv.addObject("timeMap", timeMap);
		mv.addObject("resumptionToken", token);
		mv.addObject("totalNumberOfResults", totalNumberOfResults);
		
		
		logger.info("totalNumResults: "+totalNumberOfResults+" token:"+token+" nextToken"+(token + resultSize)+" resultsSize:"+resultSize);
		// A next token is offered only when more results remain: with 120 results and token 50 it
		// is "100", with token 100 none is added since 150 is not below 120, and with 50 or fewer
		// results none is ever added.
		if (resultSize < totalNumberOfResults && (token + resultSize) < totalNumberOfResults) {
			mv.addObject("nextToken", Integer.toString(token + resultSize));
		}
	return mv; 	
  }

	/**
	 * Matches collection ids case-insensitively and returns the first match, or null when the list
	 * or id is null or nothing matches.
	 */
	protected MediaCollection getMediaCollectionFromList(List<MediaCollection> msc, String collectionId) {
		if (msc != null && collectionId != null) {
			for (MediaCollection mc : msc) {
				if (mc.getId().equalsIgnoreCase(collectionId)) {
					return mc;
				}
			}
		}
		return null;
	}

	/**
	 * Helper method which adds the sort fields to the search criteria.
	 * 
	 * @param mcs
	 * @param searchCriteria
	 */
	private void addSortFieldsToSeachCriteria(List<MediaCollection> mcs, MediaSearchCriteria searchCriteria) {
		// Sort fields are added only for a single collection, since several collections could have
		// conflicting default sort orders.
		if (mcs.size() == 1 && mcs.get(0) != null) {
			searchCriteria.addSortField(mcs.get(0).getDefaultCollectionSortFields());
		}
	}

	/**
	 * Helper method to parse the date. 
	 * 
	 * @param date
	 * @return
	 */
	private Date parseDate(String date) {
		// Each pattern is accepted only if it consumes the whole string, so trailing text rejects
		// a match; all parsing is in UTC and null is returned when no pattern fits.
		try {
			SimpleDateFormat parser = new SimpleDateFormat();
			parser.setTimeZone(TimeZone.getTimeZone("UTC"));
			for (String pattern : DATE_PATTERNS) {
				parser.applyPattern(pattern);
				ParsePosition pos = new ParsePosition(0);
				Date parsed = parser.parse(date, pos);
				if (parsed != null && pos.getIndex() == date.length()) {
					return parsed;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Helper method to validate the resumptionToken.
	 * 
	 * @param token
	 * @return
	 */
	private boolean isValidResumptionToken(String token) {
		// A null token counts as valid. Without a colon, the whole token must be an integer; with
		// a colon, only the part after the first colon is checked, so "oai_dc:" fails with an
		// out-of-range index and returns false.
		if (token != null) {
			try {
				if (!token.contains(":")) {
					Integer.parseInt(token);
				} else {
					String[] strTok = token.split(":");
					Integer.parseInt(strTok[1]);
				}
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Helper method to parse the resumption token.
	 * 
	 * @param token
	 * @return
	 */
	@SuppressWarnings("unused")
	private String[] parseResumptionToken(String token) {
		return StringUtils.split(token, '#');
	}

	/**
	 * Helper method to format date to ISO standards.
	 * 
	 * @param date
	 * @return
	 */
	private String formatDate(Date date) {
		// The output always has second precision in UTC with a literal Z, matching the granularity
		// announced by Identify.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	/**
	 * Validates the <code>from</code> and <code>until</code> dates of the
	 * User.
	 * 
	 * @param from
	 * @param until
	 * @return
	 */
	private String validDate(String from, String until) {
		// Returns an empty string when the dates are acceptable, otherwise the OAI error code that
		// dispatchRequest reports.
		String errType = "";
		Date f = null;
		Date u = null;
		Date e = null;

		if (from != null) {
			try {
				f = DateUtils.parseDate(from, DATE_PATTERNS);
			} catch (Exception pe) {
				pe.printStackTrace();
				errType = ERROR_BAD_ARGUMENT;
			}
		}

		if (until != null) {
			try {
				u = DateUtils.parseDate(until, DATE_PATTERNS);
				// DEFAULT_TIME is parsed only after "until" parses successfully, so the
				// earliest-date check below applies only to a valid "until".
				e = DateUtils.parseDate(DEFAULT_TIME, DATE_PATTERNS);

			} catch (Exception pe) {
				pe.printStackTrace();
				errType = ERROR_BAD_ARGUMENT;
			}
		}

		// Bounds of different lengths mean mixed granularity, such as a 10-character day and a
		// 20-character timestamp, and are rejected before the dates themselves are compared.
		if (from != null && until != null && from.length() != until.length()) {
			errType = ERROR_BAD_ARGUMENT;
		} else if (u != null && f != null && u.before(f)) {
			errType = ERROR_BAD_ARGUMENT;
		} else if (u != null && e != null && u.before(e)) {
			errType = ERROR_NO_RECORDS_MATCH;
		}
		return errType;
	}

	/**
	 * Helper method to find the time stamp as per the updated time.
	 * 
	 * @param fieldName
	 * @param res
	 * @return
	 */
	private String findFieldValue(String fieldName, MediaResult res) {
		// Matches field names case-insensitively and keeps the last match; it returns an empty
		// string when the result has no such field, and a value that throws is logged and skipped.
		String toReturn = "";
		for (MediaFieldValue mfv : res.getFieldValues()) {
			try {
				if (mfv.getField().getFieldName() != null) {
					if (mfv.getField().getFieldName().equalsIgnoreCase(fieldName)) {
						toReturn = mfv.getValue().toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return toReturn;
	}

	
	
}
