/*
 * Stand-in for the Spring MVC controller of this name, which Spring 5 dropped: dispatches each request
 * to the public method that the MethodNameResolver names. A handler method takes (HttpServletRequest,
 * HttpServletResponse) and may return a ModelAndView, a Map (the model of the default view), a String
 * (a view name) or nothing (it wrote the response itself). The default resolver takes the last path
 * segment of the request without its extension.
 */
package org.springframework.web.servlet.mvc.multiaction;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.util.UrlPathHelper;

public class MultiActionController extends AbstractController {

    private MethodNameResolver methodNameResolver = request -> {
        String path = new UrlPathHelper().getLookupPathForRequest(request);
        String name = StringUtils.stripFilenameExtension(StringUtils.getFilename(path));
        if (!StringUtils.hasText(name)) {
            throw new NoSuchRequestHandlingMethodException(request);
        }
        return name;
    };

    public MultiActionController() {
        super(false);
    }

    public void setMethodNameResolver(MethodNameResolver methodNameResolver) {
        this.methodNameResolver = methodNameResolver;
    }

    public MethodNameResolver getMethodNameResolver() {
        return methodNameResolver;
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {
            String methodName = methodNameResolver.getHandlerMethodName(request);
            return invokeNamedMethod(methodName, request, response);
        } catch (NoSuchRequestHandlingMethodException ex) {
            return handleNoSuchRequestHandlingMethod(ex, request, response);
        }
    }

    protected ModelAndView handleNoSuchRequestHandlingMethod(NoSuchRequestHandlingMethodException ex,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        throw ex;
    }

    protected final ModelAndView invokeNamedMethod(String methodName, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        Method method;
        try {
            method = getClass().getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException ex) {
            throw new NoSuchRequestHandlingMethodException(methodName, getClass().getName());
        }
        Object result;
        try {
            result = method.invoke(this, request, response);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getTargetException();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw (Error) cause;
        }
        if (result instanceof ModelAndView) {
            return (ModelAndView) result;
        }
        if (result instanceof Map) {
            return new ModelAndView().addAllObjects((Map<String, ?>) result);
        }
        if (result instanceof String) {
            return new ModelAndView((String) result);
        }
        return null;
    }
}
