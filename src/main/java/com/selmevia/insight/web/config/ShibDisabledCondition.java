/*
 * Spring condition that matches when shib.enabled is not true, and logs its result to standard
 * out.
 */
package com.selmevia.insight.web.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ShibDisabledCondition implements Condition {

	public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
		// A missing key reads as "false", and parseBoolean returns false for anything except
		// "true" in any case, so either one makes this match.
		String value = context.getEnvironment().getProperty("shib.enabled", "false");
		System.out.println(">>> ShibDisabledCondition SHIB DISABLED? " + !Boolean.parseBoolean(value));

		return !Boolean.parseBoolean(value);
	}

}
