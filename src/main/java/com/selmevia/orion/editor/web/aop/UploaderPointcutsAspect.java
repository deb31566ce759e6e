package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Reusable pointcut for editor utility classes
 * 
 *
 */

@Aspect
public class UploaderPointcutsAspect {

	/**
	 * Top level controller execution points
	 */
	@Pointcut(
			"execution(* com.selmevia.orion.editor.controllers.UploaderWebServiceController.*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,..)) " +
            "||execution(* com.selmevia.orion.editor.controllers.UploaderFileReceiveController.*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,..))"
	)
	public void inControlHandleLayer() {}

}
