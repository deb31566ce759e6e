/*
 * Adds an IP range row and reloads the ranges. It then checks both the direct lookup by address
 * and a full sign-in through the login servlet from addresses inside and outside that range. The
 * row is removed and the ranges reloaded again at the end, so other tests see the original set.
 */
package com.selmevia.insight.core.dao.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SignedInUser;
import com.selmevia.insight.web.ViewerContext;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The IP range rule the sign-in rests on: a visitor inside a range gets that range, anyone else the
 * default range; a user signing in from inside a range has the range's credentials merged into his.
 */
class IpRangeSignInTest extends ViewerContext {

    @Autowired
    InsightFacade insight;
    @Autowired
    JdbcAuthenticationDao authenticationDao;
    @Autowired
    DataSource dataSource;

    /**
     * Posts the login form with the remote address forced to the given one and treats a 302
     * redirect as success. It then reads the user back through the facade so the range stored for
     * him can be checked.
     */
    User signInFrom(SignedInUser u, String address) throws Exception {
        String name = u.user.getUsername();
        mvc.perform(post("/luna/servlet/login").contextPath("/luna").servletPath("/servlet").param("username", name)
                .param("password", "pw-" + name).with(r -> {
                    r.setRemoteAddr(address);
                    return r;
                })).andExpect(status().isFound());
        return insight.getUser(name);
    }

    @Test
    void rangeDecidesTheVisitorsCredentials() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // nanoTime keeps the description unique; the cleanup deletes by it.
        String description = "viewc range " + System.nanoTime();
        // The span covers last octets 0 through 255, maps to credentials 2, and is not the
        // default.
        jdbc.update("INSERT INTO IPRANGES (credentialsId, description, startIp, endIp, setAsDefault, minimalClientSide)"
                + " VALUES (2, ?, '10.20.30.0', '10.20.30.255', 0, 0)", description);
        try {
            authenticationDao.startMaintenance(); // reloads the ranges, as after an administrator's change
            IpRange inside = (IpRange) insight.authenticate("10.20.30.40");
            assertEquals(description, inside.getDescription());
            assertEquals(2, inside.getCredentialsId());
            // A different third octet falls outside every added range, so the default range
            // answers.
            assertTrue(((IpRange) insight.authenticate("10.20.31.1")).isSetAsDefault());

            try (SignedInUser u = SignedInUser.signIn(mvc, context)) {
                User fromRange = signInFrom(u, "10.20.30.40");
                assertEquals(description, fromRange.getIpRange().getDescription());
                assertNotNull(fromRange.getMergedCredentials());
                // Signing in again from outside gives the default range, so the user's range
                // follows the address of the latest sign-in.
                assertTrue(signInFrom(u, "192.0.2.1").getIpRange().isSetAsDefault());
            }
        } finally {
            jdbc.update("DELETE FROM IPRANGES WHERE description = ?", description);
            // Reloads without the test row so later lookups no longer find it.
            authenticationDao.startMaintenance();
        }
    }
}
