/*
 * Stand-in for the Spring MVC interface of this name, which Spring 5 dropped: names the handler method
 * of a MultiActionController that serves a request.
 */
package org.springframework.web.servlet.mvc.multiaction;

import javax.servlet.http.HttpServletRequest;

public interface MethodNameResolver {
    String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException;
}
