/*
 * Checks through LasContext's context that Quartz runs with the loader task and trigger
 * registered, that a message key resolves, and that closing the context shuts Quartz down.
 */
package com.talrabex.las.web.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrabex.las.LasContext;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.util.ExceptionUtil;

import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;

/** LAS's start starts Quartz and schedules the loader; its close stops Quartz. */
class RefreshListenerTest extends LasContext {

    @Test
    void startSchedulesTheLoaderAndCloseStopsQuartz() throws Exception {
        context.close();
        Scheduler scheduler = bean(Scheduler.class);
        QueryService queryService = bean(QueryService.class);
        assertTrue(scheduler.isStarted());
        assertEquals("loader", queryService.getScheduledTask("loader").getName());
        // The trigger's name and group are both "loader"; this Quartz cron fires at second 0 of
        // every tenth minute, such as 10:00 and 10:10.
        assertEquals("0 0/10 * * * ?", ((CronTrigger) scheduler.getTrigger(new TriggerKey("loader", "loader")))
                .getCronExpression());
        // Passes only when getMessage returns something other than the key it was given.
        assertTrue(!"error.invalid-login".equals(ExceptionUtil.getMessage("error.invalid-login")));

        context.close();
        assertTrue(scheduler.isShutdown());
    }
}
