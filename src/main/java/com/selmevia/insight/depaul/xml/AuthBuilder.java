/*
 * Contract for building an Auth from authentication XML read from a file, stream or reader, with a
 * configurable map from role name to priority.
 */
package com.selmevia.insight.depaul.xml;

import com.selmevia.insight.depaul.domain.Auth;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

public interface AuthBuilder {

    public Auth build(File file) throws Exception;

    public Auth build(InputStream in) throws Exception;

    public Auth build(Reader reader) throws Exception;

    public Map<String, Integer> getRolePriorityMap();

    public void setRolePriorityMap(Map<String, Integer> map);
}
