package com.selmevia.orion.editor.web.aop;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Reusable pointcut for editor utility classes
 * 
 *
 */

@Aspect
public class EditorPointcutsAspect {

	/**
	 * Top level controller execution points
	 */
	@Pointcut(
			"execution(* com.selmevia.orion.editor.controllers.CollectionAwareMultiActionController.*(javax.servlet.http.HttpServletRequest, ..)) " +
			"||execution(* com.selmevia.orion.editor.controllers.CollectionEditor.*(javax.servlet.http.HttpServletRequest, ..)) " +
			"||execution(* com.selmevia.orion.editor.controllers.MediaController.*(javax.servlet.http.HttpServletRequest, ..)) " +
			"||execution(* com.selmevia.orion.editor.controllers.CollectionAwareSimpleFormController.*(javax.servlet.http.HttpServletRequest, ..))"
	)
	public void inControlHandleLayer() {}
	
	
}
