/*
 * Shows and processes the Spring form for scheduling a new task. formBackingObject builds the
 * command from the session login, flags whether a task is already scheduled for the same
 * collection, probes header-graphic URLs and stores the collection name in the session.
 * referenceData supplies field and user-group lists and keeps the field list in the session.
 * onSubmit maps the chosen field names to display names, copies the user's credentials into the
 * command, requires user-management permission for loader tasks, and dispatches by task type to
 * one of four scheduler-service methods.
 */
package com.talrabex.las.web.control;

import com.talrabex.insight.server.Field;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.InsightService;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.util.ExceptionUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class ScheduleController extends SimpleFormController {

	protected final Log logger = LogFactory.getLog(getClass());

	protected InsightService insightService = null;

	protected SchedulerService schedulerService = null;

	/**
	 * A configured value copied into every command on display and again on submit, where it
	 * overrides anything bound from the form.
	 */
	protected String directoryPath = null;

	protected String targetURL = null;

	/**
	 * Base URL that is probed over HTTP for header images; "/" and the file name are appended to
	 * it.
	 */
	protected String themeImageRootURL = null;

	protected AuthenticationService authenticationService = null;

	protected QueryService queryService = null;


	protected Object formBackingObject(HttpServletRequest request)
	throws Exception {

		SchedulerInformation schedulerInformation = new SchedulerInformation();

		Object obj = request.getSession(true).getAttribute("login");
		// Without a login, the command is returned empty and no collection access is set.
		if (obj != null && obj instanceof Login) {

			Login login = (Login) obj;


			SchedulerInformation latestSchedulerInformation =
			  queryService.getLatestTaskSchedulerInformation(
			    login.getInstitutionId(), login.getCollectionId(), login.getVcId());

			if(latestSchedulerInformation != null){

			    // Only the existence of a latest task for this institution, collection and vc id
			    // is recorded; its details are not used.
			    schedulerInformation.setSameTaskAlreadyScheduled(true);
			}

			schedulerInformation.setInstitutionId(login.getInstitutionId());
			schedulerInformation.setCollectionId(login.getCollectionId());
			schedulerInformation.setVcId(login.getVcId());
			schedulerInformation.setUserServerAddress(
					login.getUserServerAddress());

			schedulerInformation.setDirectoryPath(directoryPath);
			schedulerInformation.setTargetURL(targetURL);


			setHeaderGraphicURLs(schedulerInformation);

			CollectionAccess cAccess =  login.getCollectionAccess();
			// The access set here is read straight back on the next line to get the collection
			// name.
			insightService.setCollectionAccess(cAccess);

			String collectionName = insightService.
			getCollectionAccess().getMedeCollection().getCollectionName();
			schedulerInformation.setCollectionName(collectionName);
			// Stored for referenceData, which reads "collectionName" from the session rather than
			// from the command.
			request.getSession(true).setAttribute("collectionName", collectionName);
		}

		return schedulerInformation;
	}

	protected Map<String, Object> referenceData(HttpServletRequest request)
	throws Exception {

		Map<String, Object> referenceData = new HashMap<String, Object>();

		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;
		if (obj != null) {

			login = (Login) obj;

			CollectionAccess cAccess =  login.getCollectionAccess();
			insightService.setCollectionAccess(cAccess);

			List<Field> fieldList = insightService.getFields();

			// onSubmit reads this session copy to translate field names into display names.
			request.getSession().setAttribute("fieldList", fieldList);

			referenceData.put("fieldList", fieldList);

			List<String> userGroupList = insightService.getUserGroupNames();
			referenceData.put("userGroupList", userGroupList);

			Object cNameObj = request.getSession().getAttribute("collectionName");
			String collectionName = cNameObj != null? (String) cNameObj : null;

			logger.debug("collectionName: " + collectionName);

			referenceData.put("collectionName", collectionName);
		}

		return referenceData;
	}

	protected void setHeaderGraphicURLs(SchedulerInformation schedulerInformation) {

		// For example, institution "abc", collection 3 and vc id "v1" give "luna-abc-3-v1.jpg".
		String filename =
			"luna-"
			+ schedulerInformation.getInstitutionId()
			+ "-"
			+ schedulerInformation.getCollectionId()
			+ "-"
			+ schedulerInformation.getVcId()
			+ ".jpg";

		// Each call probes its URL over HTTP, so one form display makes up to two requests to the
		// theme server.
		String headerGraphicURL = createHeaderGraphicURL(filename);

		//=== DEFAULT-URL ====//
		String defaultURL = createHeaderGraphicURL("luna-default-header.jpg");

		List<String> tempList = new ArrayList<String>();

		if (headerGraphicURL != null) {

			schedulerInformation.setHeaderGraphicURL(headerGraphicURL);
			tempList.add(headerGraphicURL);
		}

		// The default is listed only when it is reachable and differs from the specific URL; it
		// becomes the header only if none was set. The array order is specific first, default
		// second.
		if (defaultURL != null && !defaultURL.equals(headerGraphicURL)) {

			if (schedulerInformation.getHeaderGraphicURL() == null) {

				schedulerInformation.setHeaderGraphicURL(defaultURL);
			}

			tempList.add(defaultURL);
		}

		// If neither image is reachable, the header URL and the available list are left as they
		// were.
		if (tempList.size() > 0) {

			String[] availableThemes = new String[tempList.size()];
			int i = 0;
			for (String s : tempList) {

				availableThemes[i++] = s;
			}

			logger.debug("availableThemes length is: " + availableThemes.length);

			schedulerInformation.setAvailableHeaderGraphicURLs(availableThemes);
		}
	}

	public ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response,
			Object command,
			BindException errors)
	throws Exception {

		SchedulerInformation schedulerInformation = (SchedulerInformation) command;

		// Relies on the "fieldList" session attribute written by referenceData.
		populateFieldDisplayInformation(request, schedulerInformation);

		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;
		if (obj != null) {

			login = (Login) obj;
		}

		// Runs before the loader permission check, so a mismatched login fails with the relogin
		// error first.
		populateLoginInformation(login, schedulerInformation);

		String jobName = null;

		//--- get the task type ---//
		String taskType = schedulerInformation.getTaskType();

		if ("loader".equals(taskType)) {

			CollectionAccess cAccess = login != null ? login.getCollectionAccess() : null;

			// Loader tasks need a login whose collection access allows managing users.
			if (cAccess == null || !cAccess.userCanManageUsers()) {

				ExceptionUtil.throwLASException(
						"error.need-user-account-manage-permission");
			}
		}

		// Overrides any bound value with the configured path.
		schedulerInformation.setDirectoryPath(directoryPath);


		if ("archiver-collection-index-creator".equals(taskType)) {

			jobName = schedulerService.scheduleArchiverCollectionIndexCreator(schedulerInformation);
		}
		else if ("loader".equals(taskType)) {

			jobName = schedulerService.scheduleLoader(schedulerInformation);
		}
		else if ("archiver".equals(taskType)) {

			jobName = schedulerService.scheduleArchiver(schedulerInformation);
		}
		else if ("collection-index-creator".equals(taskType)) {

			jobName = schedulerService.scheduleCollectionIndexCreator(schedulerInformation);
		}

		// An unrecognised task type schedules nothing, so "scheduled" is false, as it is when the
		// service returns a null job name.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("scheduled", jobName != null);
		map.put("schedulerInformation", schedulerInformation);

		return new ModelAndView(getSuccessView(), "map", map);
	}


	//========== UTILITIES ===================//

	protected void populateFieldDisplayInformation(HttpServletRequest request,
			SchedulerInformation schedulerInformation) {

		Object obj = request.getSession().getAttribute("fieldList");

		if (obj != null) {

			// The session value is taken to be the List<Field> stored by referenceData; the cast
			// is unchecked.
			List<Field> insightFieldList = (List<Field>) obj;

			Map<String, String> fieldDisplayNameMap = new HashMap<String, String>();

			// Where field names repeat, the display name of the last one in the list wins.
			for (Field f : insightFieldList) {

				fieldDisplayNameMap.put(f.getFieldName(), f.getFieldDisplayName());
			}

			//===== prepare field display names for the scheduler information =========//
			schedulerInformation.
			setWhatFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getWhatFields(),
					fieldDisplayNameMap));


			schedulerInformation.
			setWhenFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getWhenFields(),
					fieldDisplayNameMap));

			schedulerInformation.
			setWhereFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getWhereFields(),
					fieldDisplayNameMap));

			schedulerInformation.
			setWhoFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getWhoFields(),
					fieldDisplayNameMap));

			schedulerInformation.
			setTitleFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getTitleFields(),
					fieldDisplayNameMap));

			schedulerInformation.
			setSummaryFieldDisplayNames(getFieldDisplayNames(schedulerInformation.getSummaryFields(),
					fieldDisplayNameMap));
		}
	}

	/**
	 * Maps names position by position. Null or empty input gives null, and a name missing from the
	 * map gives a null entry: for example, ["title","x"] with {title=Title} gives ["Title", null].
	 */
	protected String[] getFieldDisplayNames(String[] fieldNames,
			Map<String, String> fieldDisplayNameMap) {

		String[] displayNames = null;

		if (fieldNames != null && fieldNames.length > 0) {

			displayNames = new String[fieldNames.length];

			for (int i = 0; i < fieldNames.length; i++) {

				displayNames[i] = fieldDisplayNameMap.get(fieldNames[i]);
			}
		}

		return displayNames;
	}


	protected void populateLoginInformation(Login login, SchedulerInformation schedulerInformation)
	throws LASException {

		String userServerAddress = schedulerInformation.getUserServerAddress();
		String institutionId     = schedulerInformation.getInstitutionId();
		long   collectionId      = schedulerInformation.getCollectionId();
		String vcId              = schedulerInformation.getVcId();

		// Credentials are copied when the task's server address equals the login's and the login's
		// collection access includes the task's institution, collection and vc id. The
		// collection-access lookup is reached only after the earlier checks pass.
		if (
				login != null
				&&
				userServerAddress != null
				&&
				userServerAddress.equals(login.getUserServerAddress())
				&&
				login.getCollectionAccess().hasCollection(institutionId, collectionId, vcId)
		) {

			schedulerInformation.setUserName(login.getUserName());
			schedulerInformation.setPassword(login.getPassword());
			schedulerInformation.setUserServerAddress(login.getUserServerAddress());
		}
		else if (login != null && "loader".equals(schedulerInformation.getTaskType())) {

			// For a loader task that fails the check above, the task is also moved to the login's
			// own institution, collection and vc id.
			schedulerInformation.setUserName(login.getUserName());
			schedulerInformation.setPassword(login.getPassword());
			schedulerInformation.setUserServerAddress(login.getUserServerAddress());

			schedulerInformation.setInstitutionId(login.getInstitutionId());
			schedulerInformation.setCollectionId(login.getCollectionId());
			schedulerInformation.setVcId(login.getVcId());
		}
		else {

			// Any other case, including a null login, is reported as needing a new login.
			ExceptionUtil.throwLASException("error.relogin-required");
		}
	}

	/**
	 * Returns the full URL only on HTTP 200. Other statuses and any exception, such as a root URL
	 * without a protocol or a failed connection, yield null.
	 */
	protected String createHeaderGraphicURL(String filename) {

		String headerGraphicURL = null;
		HttpURLConnection connection = null;

		try {
			String urlStr = themeImageRootURL + "/" + filename;
			URL url = new URL(urlStr);

			connection = (HttpURLConnection)url.openConnection();
			int status = connection.getResponseCode();

			logger.debug("imageThemeFielExists(..) url = " + url + ", status = " + status);

			if (status == HttpURLConnection.HTTP_OK) {

				headerGraphicURL = urlStr;
			}
			else {

				logger.info("Could not reach the theme URL: " + urlStr);
			}
		}
		catch(Exception e
				) {

			e.printStackTrace();
		}
		finally {

			if (connection != null) {

				// Released whenever a connection was opened, including when getResponseCode threw.
				connection.disconnect();
			}
		}
		logger.info("Header Graphical URL is set to: " + headerGraphicURL);

		return headerGraphicURL;
	}


	public void setInsightService(InsightService theInsightService) {

		this.insightService = theInsightService;
	}

	public InsightService getInsightService() {

		return this.insightService;
	}

	public void setSchedulerService(SchedulerService theSchedulerService) {

		this.schedulerService = theSchedulerService;
	}

	public SchedulerService getSchedulerService() {

		return this.schedulerService;
	}

	public void setDirectoryPath(String path) {

		directoryPath = path;
	}

	public String getDirectoryPath() {

		return directoryPath;
	}

	public void setTargetURL(String url) {

		targetURL = url;
	}

	public String getTargetURL() {

		return targetURL;
	}

	public void setAuthenticationService(AuthenticationService theAuthenticationService) {

		this.authenticationService = theAuthenticationService;
	}

	public AuthenticationService getAuthenticationService() {

		return this.authenticationService;
	}

	public QueryService getQueryService() {

		return queryService;
	}

	public void setQueryService(QueryService queryService) {

		this.queryService = queryService;
	}

	public String getThemeImageRootURL() {

		return themeImageRootURL;
	}

	public void setThemeImageRootURL(String url) {

		themeImageRootURL = url;
	}
}
