/*
 * Drives the account e-mail flows through MockMvc and checks the results by reading real mailboxes
 * over IMAP. mailsTo opens a new IMAP store on each call and returns the bodies in inbox order, so
 * a test counts mails before an action and then indexes the new list with that earlier count. Both
 * tests change shared context state (the mail DAO's registration cc and the application
 * configuration's registration flag) and write the saved values back in finally blocks, so later
 * tests see the original settings.
 */
package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.selmevia.insight.core.dao.javax.JavaxSendEmailDao;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

/**
 * A forgotten password is replaced and e-mailed, and a new account is registered and welcomed by
 * e-mail, through the SMTP server luna.properties names (GreenMail at 127.0.0.1:3025, started by
 * scripts/start-servers.sh); the mails are read from its IMAP side (port 3143) as their recipient.
 */
class AccountEmailTest extends ViewerContext {

    @Autowired
    InsightFacade insight;
    @Autowired
    DataSource dataSource;

    /**
     * Builds a POST whose URI starts with the /luna context path and the /servlet servlet path, as
     * MockMvc requires, so handler mapping sees only the given path; for example
     * postPage("/login") posts to /luna/servlet/login and is mapped as /login.
     */
    static MockHttpServletRequestBuilder postPage(String path) {
        return post("/luna/servlet" + path).contextPath("/luna").servletPath("/servlet");
    }

    /** The bodies of the mails sent to the address so far. */
    List<String> mailsTo(String address) throws Exception {
        // Each call opens its own store and closes it in finally, so a failed read does not leave
        // the connection open.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        // The IMAP host is read from the SMTP host property, so both protocols must be served by
        // the same server; the address serves as both login and password.
        store.connect(context.getEnvironment().getProperty("sendEmailDao.smtpHost"), 3143, address, address);
        try {
            Folder inbox = store.getFolder("INBOX");
            // The inbox is opened read-only, so listing the mails changes nothing in the mailbox.
            inbox.open(Folder.READ_ONLY);
            List<String> bodies = new ArrayList<String>();
            for (Message mail : inbox.getMessages()) {
                bodies.add(GreenMailUtil.getBody(mail));
            }
            return bodies;
        } finally {
            store.close();
        }
    }

    @Test
    void forgottenPasswordIsReplacedAndSent() throws Exception {
        // The DAO is a shared context bean, so its cc setting is saved here and restored in
        // finally.
        JavaxSendEmailDao mail = context.getBean(JavaxSendEmailDao.class);
        String cc = mail.getCcOnRegistration();
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            // Counting first lets the assertion below require exactly one new mail, and
            // mails.get(seen) is then that new mail.
            int seen = mailsTo(u.user.getEmail()).size(); // the welcome, if any
            // A registration cc is set to an address with its own mailbox, so the check below can
            // show the password mail does not copy it.
            mail.setCcOnRegistration("cc-" + u.user.getEmail());
            assertEquals("forgotPasswordView", mvc.perform(page("/forgotPassword")).andReturn().getModelAndView().getViewName());
            ModelAndView sent = mvc.perform(postPage("/forgotPassword").param("email", u.user.getEmail())).andReturn()
                    .getModelAndView();
            assertEquals("login.forgotPasswordSuccess.message", sent.getModel().get("loginMessage"));

            List<String> mails = mailsTo(u.user.getEmail());
            assertEquals(seen + 1, mails.size());
            assertTrue(mailsTo("cc-" + u.user.getEmail()).isEmpty()); // the new password goes to the user alone
            // Finds a line made only of leading whitespace and ten word characters; MULTILINE
            // makes ^ and $ match at every line break of the body. For example, a line "
            // Ab3dE6gH9k" matches and group(1) is "Ab3dE6gH9k".
            Matcher password = Pattern.compile("^\\s+(\\w{10})\\s*$", Pattern.MULTILINE).matcher(mails.get(seen));
            // The whole mail body is the failure message, so a missed pattern shows what was
            // actually sent.
            assertTrue(password.find(), mails.get(seen));
            // The "pw-" password now gets 401 and the mailed one gets a 302 redirect, which shows
            // the password was replaced and not only sent.
            mvc.perform(postPage("/login").param("username", u.user.getUsername()).param("password", "pw-" + u.user.getUsername()))
                    .andExpect(status().isUnauthorized());
            mvc.perform(postPage("/login").param("username", u.user.getUsername()).param("password", password.group(1)))
                    .andExpect(status().isFound());

            // an address nobody has is told so, and nothing is sent
            String nobody = "nobody-" + System.nanoTime() + "@example.org";
            assertEquals("login.forgotPasswordEmailFailure.message", mvc.perform(postPage("/forgotPassword")
                    .param("email", nobody)).andReturn().getModelAndView().getModel().get("loginMessage"));
            // The nanoTime suffix makes this a new mailbox on every run, so its emptiness shows
            // nothing was sent by this request.
            assertTrue(mailsTo(nobody).isEmpty());
        } finally {
            // Restored whatever the test outcome, since the bean outlives this test.
            mail.setCcOnRegistration(cc);
        }
    }

    /** The registration form, sent back the given time after it was shown. */
    static MockHttpServletRequestBuilder registration(String name, long afterMillis) {
        // The shown time is now minus afterMillis, sent encrypted in the comment field, which lets
        // the test make the form look answered at once (0) or after a delay; with 15000 the form
        // appears to have been shown fifteen seconds earlier.
        String shown = String.valueOf(System.currentTimeMillis() - afterMillis);
        return postPage("/register").param("formSubmit", "true").param("username", name).param("password", "Reg-pass-1")
                .param("passwordConfirm", "Reg-pass-1").param("firstName", "Reg").param("lastName", "Istered")
                .param("email", name + "@example.org").param("comment", PasswordEncryptUtils.encrypt(shown, null, null));
    }

    @Test
    void newAccountIsRegisteredSignedInAndWelcomed() throws Exception {
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        // The shared flag is saved so finally can write it back after the test toggles it.
        boolean enabled = ac.isRegistrationEnabled();
        // The nanoTime suffix keeps the user name unique, so cleanup by name removes only this
        // test's rows.
        String name = "viewc-reg-" + System.nanoTime();
        try {
            // With registration off the page answers 403; switching it on makes the same request
            // render registerView.
            ac.setRegistrationEnabled(false);
            mvc.perform(page("/register")).andExpect(status().isForbidden());
            ac.setRegistrationEnabled(true);
            assertEquals("registerView", mvc.perform(page("/register")).andReturn().getModelAndView().getViewName());

            // a form sent back at once is taken for a robot: nothing is registered
            mvc.perform(registration(name, 0));
            // No user exists under the name, so getUser returns null.
            assertEquals(null, insight.getUser(name));

            mvc.perform(registration(name, 15000)).andExpect(redirectedUrlPattern("http://localhost/luna/servlet/*"));
            User user = insight.getUser(name);
            // Registration also creates a default group for the user, which is why cleanup deletes
            // MEDIAGROUPS rows as well.
            assertTrue(user.getDefaultGroupId() > 0);
            // The first mail to the new address is the welcome, and it names the user.
            assertTrue(mailsTo(name + "@example.org").get(0).contains(name));
            mvc.perform(postPage("/login").param("username", name).param("password", "Reg-pass-1")).andExpect(status().isFound());
        } finally {
            ac.setRegistrationEnabled(enabled);
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            // Groups are deleted before the user because the subquery needs the USERS row to find
            // the userId.
            jdbc.update("DELETE FROM MEDIAGROUPS WHERE userId IN (SELECT id FROM USERS WHERE username = ?)", name);
            jdbc.update("DELETE FROM USERS WHERE username = ?", name);
        }
    }
}
