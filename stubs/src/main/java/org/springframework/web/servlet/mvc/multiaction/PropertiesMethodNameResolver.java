/*
 * Stand-in for the Spring MVC resolver of this name, which Spring 5 dropped: names the handler method
 * from a table of URL paths (Ant patterns allowed) within the servlet mapping. An exact path wins; among
 * patterns, the most specific that matches.
 */
package org.springframework.web.servlet.mvc.multiaction;

import java.util.Comparator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UrlPathHelper;

public class PropertiesMethodNameResolver implements MethodNameResolver {

    private final AntPathMatcher pathMatcher = new AntPathMatcher();
    private final UrlPathHelper urlPathHelper = new UrlPathHelper();
    private Properties mappings = new Properties();

    public void setMappings(Properties mappings) {
        this.mappings = mappings;
    }

    @Override
    public String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException {
        String path = urlPathHelper.getLookupPathForRequest(request);
        String name = mappings.getProperty(path);
        if (name == null) {
            Comparator<String> specificFirst = pathMatcher.getPatternComparator(path);
            name = mappings.stringPropertyNames().stream()
                    .filter(pattern -> pathMatcher.match(pattern, path))
                    .sorted(specificFirst)
                    .findFirst()
                    .map(mappings::getProperty)
                    .orElse(null);
        }
        if (name == null) {
            throw new NoSuchRequestHandlingMethodException(request);
        }
        return name;
    }
}
