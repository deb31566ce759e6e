package com.talrabex.las.quartz;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobDataMap;

/**
 * Runs a scheduled job once, now, on its own thread (new Thread(helper).start()), besides its
 * cron schedule. The run is forced and recorded with the given result code.
 */
public class RunImmediatelyHelper implements Runnable {

	protected final Log logger = LogFactory.getLog(getClass());

	protected QuartzJob quartzJob = null;
	protected JobDataMap jobDataMap = null;
	protected String resultCode = null;

	public RunImmediatelyHelper(QuartzJob theQuartzJob) {
		this.quartzJob = theQuartzJob;
	}

	public void run() {
		try {
			quartzJob.execute(jobDataMap, resultCode, true);
		} catch (Exception e) {
			logger.error("run(): the immediate run failed: " + e.getMessage(), e);
		}
	}

	public void setJobDataMap(JobDataMap map) {
		this.jobDataMap = map;
	}

	public void setResultCode(String code) {
		this.resultCode = code;
	}
}
