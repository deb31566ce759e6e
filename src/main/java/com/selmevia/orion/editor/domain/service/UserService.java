package com.selmevia.orion.editor.domain.service;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.client.realm.WebServiceClientRealm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The editor's view of the viewer's users: a user's details come from the viewer's security
 * service (through the editor's sign-in realm); user names by id and the credentials list are
 * read from the viewer's database.
 */
public class UserService
{
    private static final Logger logger = Logger.getLogger(UserService.class);

    private WebServiceClientRealm realm = null;
    private JdbcTemplate jdbcTemplate = null;

    public User getUser(String username)
    {
        if (username == null || realm == null)
        {
            return null;
        }
        try
        {
            return realm.getUser(username);
        }
        catch (RuntimeException e)
        {
            logger.error("Could not get user " + username, e);
            return null;
        }
    }

    /**
     * The users with the given ids, in that order; unknown ids are skipped.
     */
    public List<User> getUsersById(List<String> userIds)
    {
        List<User> users = new ArrayList<User>();
        for (String id : userIds)
        {
            if (id == null || !id.trim().matches("\\d+"))
            {
                continue;
            }
            List<String> names = jdbcTemplate.queryForList("SELECT username FROM USERS WHERE id = ?", String.class, Integer.valueOf(id.trim()));
            if (names.isEmpty())
            {
                continue;
            }
            User u = getUser(names.get(0));
            if (u == null)
            {
                u = new User();
                u.setId(Integer.parseInt(id.trim()));
                u.setUsername(names.get(0));
            }
            users.add(u);
        }
        return users;
    }

    /**
     * All credentials as a JSON array of {"id": .., "name": ..}.
     */
    public String getCredentials()
    {
        JSONArray arr = new JSONArray();
        for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT id, name FROM CREDENTIALS ORDER BY id"))
        {
            JSONObject o = new JSONObject();
            o.put("id", ((Number) row.get("id")).intValue());
            o.put("name", row.get("name"));
            arr.add(o);
        }
        return arr.toString();
    }

    public void setRealm(WebServiceClientRealm realm)
    {
        this.realm = realm;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }
}
