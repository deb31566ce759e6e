/*
 * Shows and processes the form for changing the schedule of an existing non-loader task. On
 * display, formBackingObject finds the task by request attribute, taskName or taskId, rejects
 * loader tasks and running tasks, clears the cron expression and stores the task in the session.
 * referenceData reads that session copy, revalidates the user's right to change the task's
 * collection, and supplies field and user-group lists. On submit, field display names and
 * credentials are filled in and the scheduler service reschedules the task. The session attributes
 * "schedulerInformation", "login" and "fieldList" carry state from display to submit.
 */
package com.talrabex.las.web.control;

import com.talrabex.insight.server.Field;
import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.LASLogin;
import com.talrabex.las.security.Login;
import com.talrabex.las.service.AuthenticationService;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.task.AbstractTask;
import com.talrabex.las.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

public class RescheduleController extends ScheduleController {

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Hides ScheduleController's field of the same name; the overriding setter and getter below,
	 * and the code in this class, use this one.
	 */
	protected AuthenticationService authenticationService = null;

	protected QueryService queryService = null;


	@Override
	protected Object formBackingObject(HttpServletRequest request)
	throws Exception {

		// Spring calls this when the form is shown, before referenceData, which relies on the
		// session copy stored by initSchedulerInformation.
		SchedulerInformation schedulerInformation = initSchedulerInformation(request);

		setHeaderGraphicURLs(schedulerInformation);

		return schedulerInformation;
	}

	protected SchedulerInformation initSchedulerInformation(HttpServletRequest request)
	throws Exception {

		SchedulerInformation schedulerInformation = getSchedulerInformation(request, queryService);

		String taskType = schedulerInformation.getTaskType();

		// Throws for loader tasks, which go through RescheduleLoaderController instead; that class
		// inverts this check.
		checkTaskType(taskType);

		// the cron expression is cleared so that a new one must be supplied
		schedulerInformation.setCronExpression(null);

		// referenceData and initInsight read the task back from this session attribute rather than
		// from the request.
		request.getSession(true).setAttribute("schedulerInformation", schedulerInformation);

		return schedulerInformation;
	}

	@Override
	protected Map<String, Object> referenceData(HttpServletRequest request)
	throws Exception {

		// Must run before getFields so that the insight service works against the collection
		// access of the revalidated login.
		initInsight(request);
		List<Field> fieldList = insightService.getFields();


		// Kept in the session so that onSubmit can map the chosen field names to display names.
		request.getSession().setAttribute("fieldList", fieldList);

		Map<String, Object> referenceData = new HashMap<String, Object>();
		referenceData.put("fieldList", fieldList);

		List<String> userGroupList = insightService.getUserGroupNames();
		referenceData.put("userGroupList", userGroupList);

		SchedulerInformation schedulerInformation =
			(SchedulerInformation) (request.getSession().getAttribute("schedulerInformation"));

		logger.debug("collectionName: " + schedulerInformation.getCollectionName());

		referenceData.put("collectionName", schedulerInformation.getCollectionName());


		return referenceData;
	}

	protected void initInsight(HttpServletRequest request)
	throws Exception {

		SchedulerInformation schedulerInformation =
			(SchedulerInformation) (request.getSession().getAttribute("schedulerInformation"));

		request.getSession().getAttribute("schedulerInformation");

		//===== user log-in info ===//
		Object obj = request.getSession(true).getAttribute("login");
		Login login = null;

		// Without a login in the session, the insight service keeps whatever collection access it
		// already had.
		if (obj != null) {

			login = (Login) obj;

			//===== schedule change permission EXCEPTION ====//
			Login loginForReschedule = validateScheduleChangeAccess(authenticationService, login, schedulerInformation);
			// The login rebuilt for the task's collection replaces the session login, so onSubmit
			// and later requests act with the rescheduled task's collection identity.
			request.getSession(true).setAttribute("login", loginForReschedule);

			CollectionAccess cAccess =  loginForReschedule.getCollectionAccess();
			insightService.setCollectionAccess(cAccess);
		}
	}

	protected void checkTaskType(String taskType) throws LASException {

		// A null type is rejected along with "loader", so only tasks with a non-loader type reach
		// the form.
		if (taskType == null || taskType.equals("loader")) {

			ExceptionUtil.throwLASException("error.invalid-url-for-loader-reschedule");
		}
	}


	protected static SchedulerInformation getSchedulerInformation(HttpServletRequest request,
			QueryService queryService)
	throws Exception {

		SchedulerInformation schedulerInformation = null;

		//--- NOTE: scheduler information for the specified task may be stored in a request attribute rather than a request parameter. ---//
		Object sInfoObj = request.getAttribute("schedulerInformation");
		// An attribute set earlier in the same request is reused, which skips both the lookup and
		// the running-task check.
		if (sInfoObj != null) {

			schedulerInformation = (SchedulerInformation) sInfoObj;
		}
		//--- retrieve scheduler information ---//
		else {

			// taskName takes precedence and taskId is used only when taskName is absent; a
			// non-numeric taskId makes Long.parseLong throw NumberFormatException.
			Object obj = request.getParameter("taskName");

			if (obj != null) {

				schedulerInformation = queryService.getTaskSchedulerInformation((String) obj);
			}
			else {

				obj = request.getParameter("taskId");

				if (obj != null) {

					schedulerInformation = queryService
					.getTaskSchedulerInformation(Long.parseLong((String)obj));
				}
			}

			if (schedulerInformation == null) {

				ExceptionUtil.throwLASException(
						"error.specified-job-does-not-exist-for-reschedule");
			}

			// The name drives the lock check below: a task whose lock is in use is executing and
			// may be neither rescheduled nor deleted.
			String taskName = schedulerInformation.getTaskName();

			//--- EXCEPTION: for rescheduling or deletion, task must not be executing ---//
			if (AbstractTask.isTaskLockUsed(taskName)) {

				ExceptionUtil.throwLASException(
						"error.cannot-reschedule-or-delte-task-while-executing");
			}

			// Cached as a request attribute so that any further call during this request returns
			// the same object.
			request.setAttribute("schedulerInformation", schedulerInformation);
		}

		return schedulerInformation;
	}

	@Override
	public ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response,
			Object command,
			BindException errors)
	throws Exception {

		SchedulerInformation schedulerInformation = (SchedulerInformation) command;

		//--- get the task type ---//
		schedulerInformation.getTaskType();

		// Uses the "fieldList" that referenceData saved in the session; if it is absent, the
		// display names stay as bound.
		populateFieldDisplayInformation(request, schedulerInformation);

		//=== schedule change access for re-schedule ===//
		Object obj = request.getSession().getAttribute("login");
		Login login = null;

		// When no login is stored, populateLoginInformation is skipped and the task is rescheduled
		// with the credentials it already carries.
		if (obj != null) {

			login = (Login) obj;

			login.getCollectionAccess();

			// Copies the login's credentials into the task, or fails with the relogin error when
			// the login does not match the task's server address and collection.
			populateLoginInformation(login, schedulerInformation);
		}

		schedulerService.reschedule(schedulerInformation);


		// Unlike ScheduleController.onSubmit, the model holds the task itself under
		// "schedulerInformation" rather than a map.
		return new ModelAndView(getSuccessView(), "schedulerInformation",
				schedulerInformation);
	}

	@Override
	public void setQueryService(QueryService theQueryService) {

		this.queryService = theQueryService;
	}

	@Override
	public QueryService getQueryService() {

		return this.queryService;
	}

	@Override
	public void setAuthenticationService(AuthenticationService theAuthenticationService) {

		this.authenticationService = theAuthenticationService;
	}

	@Override
	public AuthenticationService getAuthenticationService() {

		return this.authenticationService;
	}


	/**
	 * Builds a login for the task's own collection and validates it, so a user may change a
	 * schedule only if their credentials are accepted for that collection. Each identifier comes
	 * from the task when set and from the current login otherwise. A collectionId below 1 counts
	 * as unset: for example, task collectionId 0 with login collectionId 7 gives 7.
	 */
	public static Login validateScheduleChangeAccess(AuthenticationService authenticationService,
			Login login,
			SchedulerInformation schedulerInformation)
	throws LASException {

		String userName            = login.getUserName();
		String password            = login.getPassword();

		String userServerAddress = schedulerInformation.getUserServerAddress();
		if (userServerAddress == null) {

			userServerAddress = login.getUserServerAddress();
		}

		String institutionId     = schedulerInformation.getInstitutionId();
		if (institutionId == null) {

			institutionId         = login.getInstitutionId();
		}

		long collectionId        = schedulerInformation.getCollectionId();
		if (collectionId < 1) {

			collectionId        = login.getCollectionId();
		}

		String vcId              = schedulerInformation.getVcId();
		if (vcId == null) {

			vcId              = login.getVcId();
		}

		// Username and password always come from the current login and are written back into the
		// task; only the location identifiers may differ from it.
		Login loginForReschedule = new LASLogin(userName, password);
		loginForReschedule.setInstitutionId(institutionId);
		loginForReschedule.setUserServerAddress(userServerAddress);
		loginForReschedule.setCollectionId(collectionId);
		loginForReschedule.setVcId(vcId);

		//--- check schedule change access permission ---//
		authenticationService.validate(loginForReschedule);

		schedulerInformation.setUserName(userName);
		schedulerInformation.setPassword(password);

		return loginForReschedule;
	}
}
