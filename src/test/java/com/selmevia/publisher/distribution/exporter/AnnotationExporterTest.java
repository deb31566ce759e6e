/*
 * Runs AnnotationExporter against the viewer's MockMvc, reached through LocalServer, to push an
 * annotation for one user while signed in as another. A super-administrator credential is inserted
 * with JdbcTemplate and signed in as the pusher, and an ordinary user is signed in as the owner.
 * The exporter is pointed at the local login and add URLs, and its login must fail with a wrong
 * password and succeed with the right one. With a Shiro subject for the owner bound to the thread,
 * export must return the annotation stored under the owner's id. The finally blocks unbind the
 * subject and delete the credential rows and the fixture.
 */
package com.selmevia.publisher.distribution.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.http.LunaHttpClientFactory;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.insight.web.ViewerFixtures;
import com.talrabex.las.LocalServer;

import java.util.List;
import javax.sql.DataSource;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.jdbc.core.JdbcTemplate;

/** The library's annotation of a user is pushed to the viewer (annotation/library/add, run as that user). */
class AnnotationExporterTest extends ViewerContext {

    @Test
    void annotationIsAddedInTheViewerAsItsUser() throws Exception {
        // The static LocalServer.luna is given this test's MockMvc before any request is sent to
        // LocalServer.URL.
        LocalServer.luna = mvc;
        // A collection named Annotated with one media, whose first media id is the annotation's
        // target.
        ViewerFixtures.Fixture fixture = ViewerFixtures.collection(context, "Annotated", 1);
        // only a super administrator may push in another user's name
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean("dataSource", DataSource.class));
        // The returned id is kept for the cleanup deletes in the outer finally.
        int credentialsId = SignedInUser.superAdminCredentials(jdbc, "pusher-" + System.nanoTime());
        // Both users are closed by try-with-resources before the outer finally deletes the
        // credential rows.
        try (SignedInUser pusher = SignedInUser.signIn(mvc, context, SignedInUser.withCredentials(credentialsId));
                SignedInUser owner = SignedInUser.signIn(mvc, context)) {
            AnnotationExporter exporter = new AnnotationExporter();
            LunaHttpClientFactory factory = new LunaHttpClientFactory();
            // The String and Jackson converters let the client read both plain-text and JSON
            // responses.
            factory.setMessageConverters(List.of(new StringHttpMessageConverter(), new MappingJackson2HttpMessageConverter()));
            exporter.setHttpClientFactory(factory);
            exporter.setLoginURL(LocalServer.URL + "/luna/servlet/login.htm");
            exporter.setCreateUrl(LocalServer.URL + "/luna/servlet/annotation/library/add");
            exporter.setAuthUsername(pusher.user.getUsername());
            exporter.setAuthPassword("wrong");
            assertFalse(exporter.login());
            // The accepted password is pw- followed by the pusher's username.
            exporter.setAuthPassword("pw-" + pusher.user.getUsername());
            assertTrue(exporter.login());

            Annotation annotation = new Annotation();
            annotation.setMediaId(fixture.mediaIds.get(0));
            annotation.setAnnotation("A mill by the river");
            annotation.setColor("#ff0000");
            annotation.setxPos(10);
            annotation.setyPos(20);
            annotation.setImgWidth(16);
            annotation.setImgHeight(12);
            annotation.setfWidth(4);
            annotation.setfHeight(3);
            // The bound subject carries the owner's username in the library realm; the userId
            // check below confirms the annotation was stored as that user.
            ThreadContext.bind(new Subject.Builder(context.getBean(SecurityManager.class))
                    .principals(new SimplePrincipalCollection(owner.user.getUsername(), "library")).buildSubject());
            try {
                Annotation added = exporter.export(annotation);
                assertEquals("A mill by the river", added.getAnnotation());
                assertEquals(owner.user.getId(), added.getUserId());
                // the pusher's session runs as the owner for that request only
                for (Session session : context.getBean(SessionDAO.class).getActiveSessions()) {
                    // A subject is rebuilt from each active session id, so the check covers the
                    // pusher's session along with every other open one.
                    assertFalse(new Subject.Builder(context.getBean(SecurityManager.class)).sessionId(session.getId()).buildSubject().isRunAs());
                }
            } finally {
                ThreadContext.unbindSubject();
            }
        } finally {
            // Role rows are deleted before the credential row they refer to by CREDENTIALSID.
            jdbc.update("DELETE FROM CREDENTIALROLES WHERE CREDENTIALSID = ?", credentialsId);
            jdbc.update("DELETE FROM CREDENTIALS WHERE id = ?", credentialsId);
            fixture.remove();
        }
    }
}
