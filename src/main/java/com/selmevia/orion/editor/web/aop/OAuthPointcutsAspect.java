package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Reusable pointcut for editor utility classes
 * 
 *
 */

@Aspect
public class OAuthPointcutsAspect {

	/**
	 * Top level controller execution points
	 */
	@Pointcut(
			"execution(* com.selmevia.orion.editor.controllers.ApiController.*(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,..))"
	)
	public void inControlHandleLayer() {}

}
