/*
 * Stand-in for the Spring MVC exception of this name, which Spring 5 dropped: no handler method serves
 * the request.
 */
package org.springframework.web.servlet.mvc.multiaction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class NoSuchRequestHandlingMethodException extends ServletException {
    private final String methodName;

    public NoSuchRequestHandlingMethodException(HttpServletRequest request) {
        this(request.getRequestURI(), request.getMethod());
    }

    public NoSuchRequestHandlingMethodException(String methodName, String detail) {
        super("No request handling method with name '" + methodName + "' (" + detail + ")");
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
