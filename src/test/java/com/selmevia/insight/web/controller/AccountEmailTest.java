package com.selmevia.insight.web.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Jobs V35 (a forgotten password is replaced and e-mailed) and V37 (registering a new account, welcomed
 * by e-mail), against an SMTP server on the port luna.properties names (127.0.0.1:3025).
 */
class AccountEmailTest extends ViewerContext {

    @Autowired
    InsightFacade insight;
    @Autowired
    DataSource dataSource;

    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
    int seen;

    @BeforeEach
    void startSmtp() {
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    static MockHttpServletRequestBuilder postPage(String path) {
        return post("/luna/servlet" + path).contextPath("/luna").servletPath("/servlet");
    }

    /** The one mail sent since the last call. */
    MimeMessage newMail() throws Exception {
        assertTrue(smtp.waitForIncomingEmail(5000, seen + 1));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(seen + 1, mails.length);
        return mails[seen++];
    }

    @Test
    void forgottenPasswordIsReplacedAndSent() throws Exception {
        try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
            seen = smtp.getReceivedMessages().length; // the welcome, if any
            assertEquals("forgotPasswordView", mvc.perform(page("/forgotPassword")).andReturn().getModelAndView().getViewName());
            ModelAndView sent = mvc.perform(postPage("/forgotPassword").param("email", u.user.getEmail())).andReturn()
                    .getModelAndView();
            assertEquals("login.forgotPasswordSuccess.message", sent.getModel().get("loginMessage"));

            MimeMessage mail = newMail();
            assertEquals(u.user.getEmail(), mail.getAllRecipients()[0].toString());
            Matcher password = Pattern.compile("^\\s+(\\w{10})\\s*$", Pattern.MULTILINE).matcher(GreenMailUtil.getBody(mail));
            assertTrue(password.find(), GreenMailUtil.getBody(mail));
            mvc.perform(postPage("/login").param("username", u.user.getUsername()).param("password", "pw-" + u.user.getUsername()))
                    .andExpect(status().isUnauthorized());
            mvc.perform(postPage("/login").param("username", u.user.getUsername()).param("password", password.group(1)))
                    .andExpect(status().isFound());

            // an address nobody has is told so, and nothing is sent
            assertEquals("login.forgotPasswordEmailFailure.message", mvc.perform(postPage("/forgotPassword")
                    .param("email", "nobody-" + System.nanoTime() + "@example.org")).andReturn().getModelAndView().getModel()
                    .get("loginMessage"));
            assertEquals(seen, smtp.getReceivedMessages().length);
        }
    }

    /** The registration form, sent back the given time after it was shown. */
    static MockHttpServletRequestBuilder registration(String name, long afterMillis) {
        String shown = String.valueOf(System.currentTimeMillis() - afterMillis);
        return postPage("/register").param("formSubmit", "true").param("username", name).param("password", "Reg-pass-1")
                .param("passwordConfirm", "Reg-pass-1").param("firstName", "Reg").param("lastName", "Istered")
                .param("email", name + "@example.org").param("comment", PasswordEncryptUtils.encrypt(shown, null, null));
    }

    @Test
    void newAccountIsRegisteredSignedInAndWelcomed() throws Exception {
        ApplicationConfiguration ac = insight.getApplicationConfiguration();
        boolean enabled = ac.isRegistrationEnabled();
        String name = "viewc-reg-" + System.nanoTime();
        try {
            ac.setRegistrationEnabled(false);
            mvc.perform(page("/register")).andExpect(status().isForbidden());
            ac.setRegistrationEnabled(true);
            assertEquals("registerView", mvc.perform(page("/register")).andReturn().getModelAndView().getViewName());

            // a form sent back at once is taken for a robot: nothing is registered
            mvc.perform(registration(name, 0));
            assertEquals(null, insight.getUser(name));

            mvc.perform(registration(name, 15000)).andExpect(redirectedUrlPattern("http://localhost/luna/servlet/*"));
            User user = insight.getUser(name);
            assertTrue(user.getDefaultGroupId() > 0);
            assertTrue(GreenMailUtil.getBody(newMail()).contains(name));
            mvc.perform(postPage("/login").param("username", name).param("password", "Reg-pass-1")).andExpect(status().isFound());
        } finally {
            ac.setRegistrationEnabled(enabled);
            JdbcTemplate jdbc = new JdbcTemplate(dataSource);
            jdbc.update("DELETE FROM MEDIAGROUPS WHERE userId IN (SELECT id FROM USERS WHERE username = ?)", name);
            jdbc.update("DELETE FROM USERS WHERE username = ?", name);
        }
    }
}
