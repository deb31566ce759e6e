/*
 * Exercises the scheduling pages of the LAS web application against its real Quartz scheduler.
 * Each test signs in through the form and then exchanges the session id on the hand-off page, so
 * the Login sits in a MockHttpSession reused for later requests. Schedules are read back as cron
 * expressions from triggers named after their tasks, and deleted once checked. Two tests run an
 * indexing task directly through LASQuartzJob, then look up one media in the Lucene collection
 * index under DIR.
 */
package com.talrabex.las.web.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.talrabex.las.LasContext;
import com.talrabex.las.command.SchedulerInformation;
import com.talrabex.las.quartz.LASQuartzJob;
import com.talrabex.las.service.QueryService;
import com.talrabex.las.service.SchedulerService;
import com.talrabex.las.task.TaskLog;
import com.talrabex.las.util.io.LASZipTest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Scheduling a task (the archiver and collection-index-creator tasks), and rescheduling a task and the loader. */
class ScheduleTest extends LasContext {

    final QueryService queryService = bean(QueryService.class);

    final SchedulerService schedulerService = bean(SchedulerService.class);

    final Scheduler scheduler = bean(Scheduler.class);

    /**
     * The form login only yields a session id; passing it to session-login.htm is what stores the
     * login in this MockHttpSession.
     */
    private MockHttpSession handOff(String user, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(page("session-login.htm").param("sessionId", signIn(user, password)).session(session));
        return session;
    }

    private String cron(String taskName) throws Exception {
        // Each task's trigger uses the task name as both its name and its group.
        return ((CronTrigger) scheduler.getTrigger(new TriggerKey(taskName, taskName))).getCronExpression();
    }

    @Test
    void scheduleFormSchedulesACronJobAndOnlyManagersTheLoader() throws Exception {
        MockHttpSession session = handOff("alice", "secret");
        assertEquals(List.of("Public", "Staff"), mvc.perform(page("schedule.htm").session(session)).andReturn()
                .getModelAndView().getModel().get("userGroupList"));
        Map<?, ?> map = (Map<?, ?>) mvc.perform(form("schedule.htm").session(session).param("taskType", "archiver")
                .param("weekly", "true").param("hours", "2,14").param("minutes", "30").param("dayOfWeek", "MON", "FRI"))
                .andReturn().getModelAndView().getModel().get("map");
        assertEquals(true, map.get("scheduled"));
        String taskName = ((SchedulerInformation) map.get("schedulerInformation")).getTaskName();
        // Seconds 0, minutes 30, hours 2 and 14, "?" for day of month, every month, and days MON
        // and FRI: the fields posted above.
        assertEquals("0 30 2,14 ? * MON,FRI", cron(taskName));
        // The schedule is removed so later tests do not find it in the shared scheduler.
        schedulerService.deleteSchedule(queryService.getTaskSchedulerInformation(taskName));

        // The second user may not schedule the loader and gets the error page.
        mvc.perform(form("schedule.htm").session(handOff("bob", "bobpw")).param("taskType", "loader")
                .param("weekly", "true").param("dayOfWeek", "SUN")).andExpect(forwardedUrl("/WEB-INF/jsp/error.jsp"));
    }

    @Test
    void rescheduleGivesATaskAndTheLoaderTheirNewTimes() throws Exception {
        MockHttpSession session = handOff("alice", "secret");
        Map<?, ?> map = (Map<?, ?>) mvc.perform(form("schedule.htm").session(session).param("taskType", "archiver")
                .param("weekly", "true").param("dayOfWeek", "TUE")).andReturn().getModelAndView().getModel().get("map");
        String taskName = ((SchedulerInformation) map.get("schedulerInformation")).getTaskName();

        mvc.perform(page("reschedule.htm").session(session).param("taskName", taskName))
                .andExpect(forwardedUrl("/WEB-INF/jsp/reschedule.jsp"));
        // a failed post leaves the task as it was, and a loader scheduled since has its own page: the hand-off
        // still leads to the task
        mvc.perform(form("reschedule.htm").session(session).param("taskName", taskName, taskName).param("seconds", "{3}"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/error.jsp"));
        map = (Map<?, ?>) mvc.perform(form("schedule.htm").session(session).param("taskType", "loader")
                .param("weekly", "true").param("dayOfWeek", "SUN")).andReturn().getModelAndView().getModel().get("map");
        String loaderName = ((SchedulerInformation) map.get("schedulerInformation")).getTaskName();
        // Signing in again on the same session redirects to the reschedule page of the task being
        // worked on, not to the loader's.
        assertEquals("reschedule.htm?taskName=" + taskName, mvc.perform(page("session-login.htm")
                .param("sessionId", signIn("alice", "secret")).session(session)).andReturn().getResponse().getRedirectedUrl());
        mvc.perform(form("reschedule.htm").session(session).param("taskName", taskName).param("weekly", "false")
                .param("month", "1,7").param("dayOfMonth", "15").param("hours", "3"))
                .andExpect(forwardedUrl("/WEB-INF/jsp/reschedule-done.jsp"));
        // Minutes were not posted and come out as 0. The day of month is 15, months are 1 and 7,
        // and "?" stands for the day of week.
        assertEquals("0 0 3 15 1,7 ?", cron(taskName));
        schedulerService.deleteSchedule(queryService.getTaskSchedulerInformation(taskName));
        schedulerService.deleteSchedule(queryService.getTaskSchedulerInformation(loaderName));

        mvc.perform(form("reschedule-loader.htm").session(session).param("taskName", "loader").param("weekly", "true")
                .param("dayOfWeek", "SAT").param("hours", "4")).andExpect(forwardedUrl("/WEB-INF/jsp/reschedule-done.jsp"));
        // Only the hour, day-of-month and day-of-week fields are checked, so the loader's seconds
        // and minutes may be anything.
        assertTrue(cron("loader").endsWith(" 4 ? * SAT"), cron("loader"));
    }

    @Test
    void archiverWritesTheCollectionAsAnArchiveTheIndexCreatorReads() throws Exception {
        MockHttpSession session = handOff("alice", "secret");
        mvc.perform(page("schedule.htm").session(session));
        Document doc = runIndexTask(form("schedule.htm").session(session).param("taskType", "archiver-collection-index-creator")
                .param("titleFields", "Title").param("whoFields", "Creator"));
        // The archive file name uses "-" between INST, 12 and 1, unlike the "~" of the collection
        // ids.
        assertTrue(new File(DIR, "archives/INST-12-1.zip").isFile());
        assertEquals(List.of("Map of Rome", "Nolli"), List.of(doc.get("Title"), doc.get("Creator")));
    }

    @Test
    void collectionIndexCreatorIndexesTheArchivedCollection() throws Exception {
        new File(DIR, "archives").mkdirs();
        // Puts the fixture archive where the task reads archives, so the index creator has input
        // without running the archiver.
        LASZipTest.zip(new File(DIR, "archives"), "template.xml", "r1.xml");
        Document doc = runIndexTask(form("schedule.htm").session(handOff("alice", "secret"))
                .param("taskType", "collection-index-creator"));
        assertEquals("Nolli", doc.get("Creator"));
    }

    /**
     * Schedules the task the form names (weekly), runs it, expects it completed, and returns the media
     * INST~12~7~55~901 of the collection's index.
     */
    private Document runIndexTask(MockHttpServletRequestBuilder schedule) throws Exception {
        Map<?, ?> map = (Map<?, ?>) mvc.perform(schedule.param("weekly", "true").param("dayOfWeek", "SUN"))
                .andReturn().getModelAndView().getModel().get("map");
        String taskName = ((SchedulerInformation) map.get("schedulerInformation")).getTaskName();
        // The job runs here and now on the data map Quartz stored for the task, rather than
        // waiting for its trigger.
        new LASQuartzJob().execute(scheduler.getJobDetail(new JobKey(taskName, taskName)).getJobDataMap(), "completed", true);
        TaskLog log = queryService.getTaskLog(queryService.getTaskId(taskName));
        // On failure the task log's notes become the assertion message.
        assertEquals("completed", log.getResult(), log.getNotes());
        schedulerService.deleteSchedule(queryService.getTaskSchedulerInformation(taskName));
        // The index is opened from collections/INST~12~7 under DIR.
        IndexSearcher searcher = new IndexSearcher(new File(DIR, "collections/INST~12~7").getPath());
        // doc(0) takes the first hit for the exact id, so a missing media fails here.
        Document doc = searcher.search(new TermQuery(new Term("id_sortable", "INST~12~7~55~901"))).doc(0);
        searcher.close();
        return doc;
    }
}
