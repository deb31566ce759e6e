package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.command.Schedule;
import com.talrabex.las.util.ExceptionUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronExpression;

/**
 * Builds the Quartz cron expression of a schedule from its parts: seconds, minutes and hours
 * (each a list of values; none given means 0), then either the days of the week (weekly) or the
 * months and days of the month. For example seconds {0}, minutes {30}, hours {2, 14}, weekly,
 * days {MON, FRI} gives "0 30 2,14 ? * MON,FRI".
 */
public class CronService {

	protected final Log logger = LogFactory.getLog(getClass());

	protected static final List<String> DAY_NAMES = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");
	protected static final List<String> MONTH_NAMES = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN",
			"JUL", "AUG", "SEP", "OCT", "NOV", "DEC");

	public void populateCronExpression(Schedule schedule) throws LASException {

		String seconds = join(schedule.getSeconds(), 0, 59, null,
				"error.invalid-value-for-seconds", "error.seconds-out-of-bound", "0");
		String minutes = join(schedule.getMinutes(), 0, 59, null,
				"error.invalid-value-for-minutes", "error.minutes-out-of-bound", "0");
		String hours = join(schedule.getHours(), 0, 23, null,
				"error.invalid-value-for-hours", "error.hours-out-of-bound", "0");

		String dayOfMonth = null;
		String month = null;
		String dayOfWeek = null;

		if (schedule.isWeekly()) {
			dayOfWeek = join(schedule.getDayOfWeek(), 1, 7, DAY_NAMES,
					"error.invalid-value-for-day-of-week", "error.day-of-week-out-of-bound", null);
			if (dayOfWeek == null) {
				ExceptionUtil.throwLASException("error.day-of-week-requierd-for-weekly");
			}
			dayOfMonth = "?";
			month = "*";
		} else {
			month = join(schedule.getMonth(), 1, 12, MONTH_NAMES,
					"error.invalid-value-for-month", "error.month-out-of-bound", null);
			if (month == null) {
				ExceptionUtil.throwLASException("error.month-requierd-for-monthly");
			}
			dayOfMonth = join(schedule.getDayOfMonth(), 1, 31, null,
					"error.invalid-value-for-day-of-month", "error.day-of-month-out-of-bound", null);
			if (dayOfMonth == null) {
				ExceptionUtil.throwLASException("error.day-of-month-required-for-monthly");
			}
			dayOfWeek = "?";
		}

		String cronExpression = seconds + " " + minutes + " " + hours + " " + dayOfMonth + " " + month + " " + dayOfWeek;

		if (!CronExpression.isValidExpression(cronExpression)) {
			ExceptionUtil.throwLASException("error.cron-expression", cronExpression);
		}
		logger.debug("populateCronExpression(..): " + cronExpression);
		schedule.setCronExpression(cronExpression);
	}

	/**
	 * The values (each may hold several, comma-separated) joined by commas, each a number from min to max or (when names are given) one of
	 * the names; "*" stands for every value. Null when no value is given and there is no default.
	 */
	protected String join(String[] values, int min, int max, List<String> names,
			String invalidCode, String outOfBoundCode, String defaultValue) throws LASException {

		StringBuilder sb = new StringBuilder();
		if (values != null) {
			// a form field may give several values in one, e.g. "2,14"
			for (String v : String.join(",", values).split(",")) {
				if (v == null || v.trim().length() == 0) {
					continue;
				}
				String value = v.trim().toUpperCase();
				if (!"*".equals(value) && (names == null || !names.contains(value))) {
					int n = 0;
					try {
						n = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						ExceptionUtil.throwLASException(invalidCode, v);
					}
					if (n < min || n > max) {
						ExceptionUtil.throwLASException(outOfBoundCode, v);
					}
					value = Integer.toString(n);
				}
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(value);
			}
		}
		return sb.length() > 0 ? sb.toString() : defaultValue;
	}
}
