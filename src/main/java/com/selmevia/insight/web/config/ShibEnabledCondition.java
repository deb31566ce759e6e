/*
 * Spring condition that matches only when shib.enabled is true, the exact opposite of
 * ShibDisabledCondition.
 */
package com.selmevia.insight.web.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ShibEnabledCondition implements Condition {

	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// Only "true", in any case, makes this match; a missing key defaults to "false".
		String value = context.getEnvironment().getProperty("shib.enabled", "false");
		System.out.println(">>> ShibEnabledCondition SHIB ENABLED? " + Boolean.parseBoolean(value));

		return Boolean.parseBoolean(value);
	}

}
