package com.selmevia.orion.editor.servlet.theme;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.theme.SessionThemeResolver;

/**
 * Any theme stored in the session is ignored, because every request resolves to "default".
 */
public class DefaultThemeResolver extends SessionThemeResolver {

	@Override
	public String resolveThemeName(HttpServletRequest request) {
		// no matter what don't allow theme to change.
		return "default";
	}
}
