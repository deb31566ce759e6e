/*
 * Handles rescheduling for loader tasks. checkTaskType is inverted so that only tasks of type
 * "loader" are accepted, and both form display and submission also require the session user to be
 * allowed to manage users. No reference data or header graphics are prepared, and submission then
 * continues through RescheduleController.onSubmit.
 */
package com.talrabex.las.web.control;

import com.talrabex.las.LASException;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.insight.collection.CollectionAccess;
import com.talrabex.las.security.Login;
import com.talrabex.las.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

public class RescheduleLoaderController extends RescheduleController {

	protected final Log logger = LogFactory.getLog(getClass());


	@Override
	protected Object formBackingObject(HttpServletRequest request)
	throws Exception {

		// Performs the parent's lookup, loader-type check, cron reset and session storage; the
		// permission check runs only when a login is stored.
		SchedulerInformation schedulerInformation = initSchedulerInformation(request);

		// ======= schedule change permission EXCEPTION ========//
		Object obj = request.getSession(true).getAttribute("login");

		if (obj != null) {

			verifyUserAccountPermission(schedulerInformation, (Login) obj);
		}

		return schedulerInformation;
	}

	@Override
	protected Map<String, Object> referenceData(HttpServletRequest request)
	throws Exception {

		// Loader rescheduling shows no field or user-group lists, so nothing is added to the model
		// or the session here.
		return new HashMap<String, Object>();
	}

	@Override
	public ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response,
			Object command,
			BindException errors)
	throws Exception {

		SchedulerInformation schedulerInformation = (SchedulerInformation) command;

		// ==== schedule change permission EXCEPTION ====//
		Object obj = request.getSession(true).getAttribute("login");

		if (obj != null) {

			// Repeated on submit, before the parent fills in credentials and reschedules.
			verifyUserAccountPermission(schedulerInformation, (Login) obj);
		}

		return super.onSubmit(request, response, command, errors);
	}


	@Override
	protected void checkTaskType(String taskType) throws LASException {

		if (taskType == null || !taskType.equals("loader")) {

			ExceptionUtil.throwLASException("error.invalid-url-for-non-loader-reschedule");
		}
	}

	/**
	 * Denies only loader tasks: a null login, a login without collection access, or one lacking
	 * user-management permission all count as not permitted. Any other task type, or a null task,
	 * passes.
	 */
	protected void verifyUserAccountPermission(
			SchedulerInformation schedulerInformation, Login login)
	throws LASException {

		boolean userCanManageUsers = false;
		String requestedTaskType = null;

		CollectionAccess cAccess = null;

		if (login != null) {

			cAccess =  login.getCollectionAccess();
			if (cAccess != null) {

				userCanManageUsers = cAccess.userCanManageUsers();
			}
		}

		if (schedulerInformation != null) {

			requestedTaskType = schedulerInformation.getTaskType();
		}

		if (
				"loader".equals(requestedTaskType)
				&&
				!userCanManageUsers
		) {

			ExceptionUtil.throwLASException(
					"error.need-user-account-manage-permission");
		}
	}
}
