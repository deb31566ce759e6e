package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.web.PagedResults;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.search.facet.FacetPagedResults;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller 
public class BrowseByCategoryController extends BaseController {
	@Autowired
	private InsightFacade insight;
	/**
	 * @param insight the insight to set
	 */
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
	private String browseByCategoryView = "browseByCategoryView";
	private String browseByTitleView = "browseByTitleView";
	private String loginView = "loginView";
	/**
	 * @param browseByCategoryView the browseByCategoryView to set
	 */
	public void setBrowseByCategoryView(String browseByCategoryView) {
		this.browseByCategoryView = browseByCategoryView;
	}
	
	/**
	 * @param browseByTitleView the browseByTitleView to set
	 */
	public void setBrowseByTitleView(String browseByTitleView) {
		this.browseByTitleView = browseByTitleView;
	}
	@Value("${browseByCategory.titlePartitionSize:20}")
	private int titlePartitionSize = 20;
	/**
	 * @param titlePartitionSize the titlePartitionSize to set
	 */
	public void setTitlePartitionSize(String titlePartitionSize) {
		this.titlePartitionSize = Integer.valueOf(titlePartitionSize);
	}

	@Value("${browseByCategory.offset:1}")
	private int offset = 1;

	@Value("${browseByCategory.pageSize:50}")
	private int pageSize = 50;

	protected final Log logger = LogFactory.getLog(getClass());
	
	@RequestMapping("/browseByCategory")
	public ModelAndView handleBrowseByCategory(HttpServletRequest request,
											   HttpServletResponse response)
			throws ServletException, DataAccessException, SQLException {
		
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		searchCriteria.setAuthenticable(authenticable);
		
	   	// First handle if facets access returns true for the user.
		ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, 
				authenticable, insight, loginView, logger);
		if (modelAndView != null) {
			return modelAndView;
		}
		
		MediaSearchResult sr = null;
		W4Facets facets = null;

		PagedResults pagedResults1 = null;
		PagedResults pagedResults2 = null;
		PagedResults pagedResults3 = null;
		PagedResults pagedResults4 = null;

		// Populate the search criteria with relevant collections and fields
		try {
			searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
			searchCriteria.setMediaFields(insight.getMediaFields(
					searchCriteria.getCollectionLimit()));
		} catch(InvalidSearchQuery isq) {
			// Errors here are ignored and not logged.
		}

		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			sr = insight.findMedia(searchCriteria, offset, pageSize);
			
			if (sr != null && !sr.isEmpty()) {
				facets = (W4Facets)insight.getMediaFacets(sr, "index");
				
				// Specify the 'how far (or how many)' you wish to page each facets.
				int maxWhoPages = facets.getWho().size() / pageSize + 1; 
				int maxWhatPages = facets.getWhat().size() / pageSize + 1; 
				int maxWherePages = facets.getWhere().size() / pageSize + 1; 
				int maxWhenPages = facets.getWhen().size() / pageSize + 1; 
				
				// Initialize paged results.
				// If using multiple PagedResult objects on a single page, be
				// sure to set a different parameterName for each one in order
				// to differentiate them from each other.
				pagedResults1 = new PagedResults(maxWhoPages, pageSize);
				pagedResults1.setParameterName("os1");
				pagedResults1.initialize(request, facets.getWho().size());
		
				pagedResults2 = new PagedResults(maxWhatPages, pageSize);
				pagedResults2.setParameterName("os2");
				pagedResults2.initialize(request, facets.getWhat().size());
		
				pagedResults3 = new PagedResults(maxWherePages, pageSize);
				pagedResults3.setParameterName("os3");
				pagedResults3.initialize(request, facets.getWhere().size());
		
				pagedResults4 = new PagedResults(maxWhenPages, pageSize);
				pagedResults4.setParameterName("os4");
				pagedResults4.initialize(request, facets.getWhen().size());
			}
		}
		
		// Set up the resulting ModelAndView object and all objects required.
		ModelAndView mv = new ModelAndView(browseByCategoryView);
		mv.addObject("searchResult", sr);
		mv.addObject("facets", facets);
		mv.addObject("pagedResults1", pagedResults1);
		mv.addObject("pagedResults2", pagedResults2);
		mv.addObject("pagedResults3", pagedResults3);
		mv.addObject("pagedResults4", pagedResults4);
		
		return mv; 
	}
	
	@RequestMapping("/browseByTitle/*")
	public ModelAndView handleBrowseByTitle(HttpServletRequest request,
											   HttpServletResponse response)
			throws ServletException, DataAccessException, SQLException {
		
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
		searchCriteria.setAuthenticable(authenticable);
		
	   	// First handle if facets access returns true for the user.
		ModelAndView modelAndView = InsightWebUtils.handleFacetsAccessRestriction(request, 
				authenticable, insight, loginView, logger);
		if (modelAndView != null) {
			return modelAndView;
		}
		
		MediaSearchResult sr = null;
		FacetPagedResults facetPagedResults = null;
		W4Facets facets = null;
		Facets sortedFacets = null;
		String title = null;
		
		title = ParameterManager.getTitle(request);

		if (title == null || 
				!(title.equalsIgnoreCase("Other") || title.length() <= 1)){
			// This is not a valid title so redirect control to normal browseByCategory
			return handleBrowseByCategory(request, response);
		}
		// Populate the search criteria with relevant collections and fields
		try {
			searchCriteria.findAllMedia(SessionManager.getCollectionsInContext(request));
			searchCriteria.setMediaFields(insight.getMediaFields(
					searchCriteria.getCollectionLimit()));
		} catch(InvalidSearchQuery isq) {
			// Errors here are ignored and not logged.
		}

		if (searchCriteria != null && !searchCriteria.isEmpty()) {
			sr = insight.findMedia(searchCriteria, offset, pageSize);
			
			if (sr != null && !sr.isEmpty()) {
				facets = (W4Facets)insight.getMediaFacets(sr, "index");
				// Get flat sorted facet list
				sortedFacets = sortTotalFacets(facets, title);
				
				// Initialize paged results.
				facetPagedResults = new FacetPagedResults(sortedFacets, titlePartitionSize);
				// setting to display all pages in one go.
				facetPagedResults.setDisplayAllPages(true);
				facetPagedResults.initialize(request, sortedFacets.getSize());
				// Generate page titles.
				namePages(sortedFacets, facetPagedResults);
			}
		}

		// Set up the resulting ModelAndView object and all objects required.
		ModelAndView mv = new ModelAndView(browseByTitleView);
		// If there are results to display, find which title proceeds the page being displayed
		String addition = "1"; // Used to determine whether to print 'Previous' jump link
		if (facetPagedResults != null && facetPagedResults.getTotalNumberOfResults() > 0) {
			title = facetPagedResults
						.getPages().get(facetPagedResults.getCurrentPage())
						.getDisplayName();
			if (facetPagedResults
					.getPages().get(facetPagedResults.getCurrentPage())
					.equals(facetPagedResults.getPages().get(0)))
				// This is the first page, so a previous title is unecessary.
				addition = "0";
		}
		
		
		mv.addObject("title", title);
		mv.addObject("sortedFacets", sortedFacets);
		mv.addObject("facetsToDisplay", titlePartitionSize);
		mv.addObject("facetPagedResults", facetPagedResults);
		mv.addObject("titlePartitionSize", titlePartitionSize); // dont re-use facetsToDisplay as
																// this might change
		mv.addObject("addition", addition);
		
		return mv; 
	}

	/**
	 * Combine results from all four facet tabulations
	 */
	private Facets sortTotalFacets(W4Facets facets, String title){
		Facets totalFacet = new Facets();
		// Create iterators for each external tab
		Iterator<Facet> fIterWhat = facets.getWhat().iterator();
		Iterator<Facet> fIterWho = facets.getWho().iterator();
		Iterator<Facet> fIterWhere = facets.getWhere().iterator();
		Iterator<Facet> fIterWhen = facets.getWhen().iterator();
		Facet temp = null;
		// Add facets to memory whose name begins with the given title
		for (int i = 0; i < facets.getWhat().size(); i++){
			temp = fIterWhat.next();
			if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
				totalFacet.add(temp);
			else if (!title.equalsIgnoreCase("Other") && StringUtils.startsWithIgnoreCase(temp.getValue(), title))
				totalFacet.add(temp);
		}
		
		for (int i = 0; i < facets.getWho().size(); i++){
			temp = fIterWho.next();
			if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
				totalFacet.add(temp);
			else if (!title.equalsIgnoreCase("Other") && StringUtils.startsWithIgnoreCase(temp.getValue(), title))
				totalFacet.add(temp);
		}
		
		for (int i = 0; i < facets.getWhere().size(); i++){
			temp = fIterWhere.next();
			if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
				totalFacet.add(temp);
			else if (!title.equalsIgnoreCase("Other") && StringUtils.startsWithIgnoreCase(temp.getValue(), title))
				totalFacet.add(temp);
		}
		
		for (int i = 0; i < facets.getWhen().size(); i++){
			temp = fIterWhen.next();
			if (title.equalsIgnoreCase("Other") && isOtherValue(title, temp.getValue()))
				totalFacet.add(temp);
			else if (!title.equalsIgnoreCase("Other") && StringUtils.startsWithIgnoreCase(temp.getValue(), title))
				totalFacet.add(temp);
		}
		// Sort the newly constructed facets
		totalFacet.sort(FacetComparator.Sort.BY_VALUE, 
				FacetComparator.SortOrder.ASC);
		// Return our newly constructed facets
		return totalFacet;
	}
	
	/**
	 * Determines if the given facet value doesn't start with
	 * an upper- or lowercase letter, and thus should be
	 * sorted into the 'Other' category. Numbers are not
	 * part of this category.
	 */
	private boolean isOtherValue(String title, String value){
		int charType = Character.getType(value.charAt(0));
		
		if ((charType == Character.UPPERCASE_LETTER ||
				charType == Character.LOWERCASE_LETTER) ||
				Character.getNumericValue(value.charAt(0)) >= 0)
			return false;
		return true;
	}
	
	/**
	 * Sets the display name of each page to the range of facet values it covers.
	 */
	private void namePages(Facets facets, FacetPagedResults pages){
		int specificity = 1, firstWordSpecificity = 1;
		String startRange = "", endRange = "";
		List<FacetPagedResults.FacetPage> fPage = pages.getPages();
		for (int i = 0; i < pages.getTotalNumberOfPages(); i++){
			// Obtain the string values from the respective facets
			// (facets value denotes its string index in this context)
			int index = i * titlePartitionSize; // Gives placement of next page
			index = Math.min(index, facets.getFacets().size() - 1); // Ensure we keep to the bounds
			int endIndex = i * titlePartitionSize + titlePartitionSize - 1;
			endIndex = Math.min(endIndex, facets.getFacets().size() - 1);
			logger.debug("namePages(..) index = " + index + ", endIndex = " +
					endIndex);
			if (index < 0 ||
					 endIndex < 0){
				logger.debug("namePages(..) skips maming the page since index = " +
						 index + ", endIndex = " + endIndex);
				break;
			}
			startRange = facets.getFacets().get(index).getValue();
			if (i == pages.getTotalNumberOfPages() - 1) // Last offset
				endRange = facets.getFacets().get(pages.getTotalNumberOfResults() - 1).getValue();
			else // Get end range for this section
				endRange = facets.getFacets().get(endIndex).getValue();
			// Find best combination for naming the page
			if (i > 0)
				firstWordSpecificity = specificity;
			specificity = deriveLinkTitles(startRange, endRange);
			if (i == 0)
				firstWordSpecificity = specificity;
			// We use the minimum value of the two specificities one for each string
			// as we want offsets as seen by the user accurately depicted.
			firstWordSpecificity = Math.min(startRange.length(), firstWordSpecificity);
			specificity = Math.min(endRange.length(), specificity);
			// Take the appropriate substring so it may be called the same
			startRange = startRange.substring(0, firstWordSpecificity);
			endRange = endRange.substring(0, specificity);
			fPage.get(i).setDisplayName(startRange + "-" + endRange);
		}
	}
	
	/**
	 * Returns the number of leading characters needed to tell the two
	 * strings apart: the position (starting at 1) of the first differing
	 * character, or the length of the shorter string if none differs.
	 */
	private int deriveLinkTitles(String first, String last){		
		int toReturn = 1;
		int i = (first.length() > last.length() ? last.length() : first.length());
		for (int j = 0; j < i; j++){
			toReturn = j + 1;
			if (first.charAt(j) != last.charAt(j))
				break;
		}
		return toReturn;
	}
}
