/*
 * Resolves view names to View beans defined in properties resource bundles, building one child web
 * application context per locale and per page kind. The page kind is read from the current request
 * and picks the default parent bean for every view definition, so one view name can inherit a
 * printer-friendly, widget or other layout. Contexts are cached under a key made of the page-kind
 * prefix plus the locale hash code. The view cache key puts the view name in front of that key, so
 * cached views also differ by page kind. destroy closes the cached contexts.
 */
package com.selmevia.orion.editor.servlet.view;

import com.selmevia.insight.web.ParameterManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.PropertiesBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.AbstractCachingViewResolver;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.servlet.view.UrlBasedViewResolver;

public class ResourceBundleParameterViewResolver extends AbstractCachingViewResolver implements Ordered, DisposableBean {

	/**
	 * These prefixes only label page kinds inside cache keys and select the parent view; view
	 * names never carry them.
	 */
	protected static final String PRINTER_FRIENDLY_PREFIX = "-pf-";
	protected static final String WIDGET_PREFIX = "-wgt-";
	protected static final String EMPTY_PREFIX = "-emp-";
	protected static final String MEDIA_TEMAPLTE_PREFIX = "-mt-";
	protected static final String WEB_WIDGET_PREFIX = "-wwgt-";

	/**
	 * Taken from the thread that constructs this resolver; setBundleClassLoader replaces it.
	 */
	protected ClassLoader bundleClassLoader = Thread.currentThread().getContextClassLoader();

	/** A cache of view factories, keyed by locale */
	protected Map<String, BeanFactory> cache = new HashMap<String, BeanFactory>();
	/**
	 * Integer.MAX_VALUE puts this resolver after every resolver with a lower order.
	 */
	protected int order = Integer.MAX_VALUE; // default: same as non-Ordered

	protected String defaultParentView;
	protected String printerFriendlyView;
	protected String widgetView;
	protected String webWidgetView;
	protected String mediaTemplate;
	protected String emptyView;

	/**
	 * Bundles are loaded and registered in array order.
	 */
	protected String[] basenames = { "views" };

	public void setBasename(String basename) {
		this.setBasenames(new String[] { basename });
	}

	public void setBasenames(String[] basenames) {
		this.basenames = basenames;
	}

	public void setBundleClassLoader(ClassLoader bundleClassLoader) {
		this.bundleClassLoader = bundleClassLoader;
	}

	public void setDefaultParentView(String defaultParentView) {
		this.defaultParentView = defaultParentView;
	}

	public void setPrinterFriendlyView(String printerFriendlyView) {
		this.printerFriendlyView = printerFriendlyView;
	}

	public void setWidgetView(String widgetView) {
		this.widgetView = widgetView;
	}

	public void setWebWidgetView(String webWidgetView) {
		this.webWidgetView = webWidgetView;
	}

	public void setEmptyView(String emptyView) {
		this.emptyView = emptyView;
	}

	public void setMediaTemplateView(String mediaTemplate) {
		this.mediaTemplate = mediaTemplate;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return this.order;
	}

	@Override
	protected View loadView(String viewName, Locale locale) throws Exception {
		// A "redirect:" name is a redirect relative to the context, as with Spring's UrlBasedViewResolver.
		if (viewName.startsWith(UrlBasedViewResolver.REDIRECT_URL_PREFIX)) {
			// For example "redirect:/home" gives a RedirectView to "/home", relative to the
			// context.
			return new RedirectView(viewName.substring(UrlBasedViewResolver.REDIRECT_URL_PREFIX.length()), true);
		}
		BeanFactory factory = initFactory(locale);
		try {
			return factory.getBean(viewName, View.class);
		} catch (NoSuchBeanDefinitionException ex) {
			// Allow for ViewResolver chaining...
			return null;
		}
	}

	/**
	 * Synchronized because the cache is a plain HashMap that this method both reads and fills.
	 */
	protected synchronized BeanFactory initFactory(Locale locale) throws Exception {
		HttpServletRequest request = null;
		// Spring throws IllegalStateException when no request is bound to the thread; request
		// stays null only for non-servlet attributes.
		RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			request = ((ServletRequestAttributes) attributes).getRequest();
		}

		BeanFactory toReturn = getFromCache(locale, request);
		if (toReturn == null) {
			List<ResourceBundle> bundles = new LinkedList<ResourceBundle>();
			for (int i = 0; i < this.basenames.length; i++) {
				// A missing bundle throws MissingResourceException, which reaches the caller, and
				// nothing is cached.
				ResourceBundle bundle = getBundle(this.basenames[i], locale);
				bundles.add(bundle);
			}
			// Create child context with all bundles as bean definitions.
			GenericWebApplicationContext factory = new GenericWebApplicationContext();
			// With the application context as parent, view beans can refer to its beans.
			factory.setParent(getApplicationContext());
			factory.setServletContext(getServletContext());

			PropertiesBeanDefinitionReader reader = new PropertiesBeanDefinitionReader(factory);
			// Definitions that name no parent inherit this page-kind view.
			reader.setDefaultParentBean(getParentView(request));
			for (int i = 0; i < bundles.size(); i++) {
				ResourceBundle bundle = bundles.get(i);
				reader.registerBeanDefinitions(bundle);
			}
			// Refreshed before caching, so a cached context is ready for getBean.
			factory.refresh();
			// When caching is off nothing is stored, and each call builds a new context.
			cacheFactory(locale, request, factory);
			toReturn = factory;
		}
		return toReturn;
	}

	protected String getParentView(HttpServletRequest request) {
		String prefix = getViewPrefix(request);
		String parentView = PRINTER_FRIENDLY_PREFIX.equals(prefix) ? printerFriendlyView
				: MEDIA_TEMAPLTE_PREFIX.equals(prefix) ? mediaTemplate
				: WEB_WIDGET_PREFIX.equals(prefix) ? webWidgetView
				: WIDGET_PREFIX.equals(prefix) ? widgetView
				: EMPTY_PREFIX.equals(prefix) ? emptyView : null;

		// An unset or empty page-kind view falls back to defaultParentView; for example, a widget
		// request with no widgetView set uses defaultParentView.
		if (StringUtils.isEmpty(parentView)) {
			parentView = defaultParentView;
		}
		return parentView;
	}

	protected BeanFactory getFromCache(Locale locale, HttpServletRequest request) {
		BeanFactory toReturn = null;
		// isCache comes from AbstractCachingViewResolver; when it is false every lookup misses.
		if (isCache()) {
			toReturn = this.cache.get(constrcutCachingKey(locale, request));
		}
		return toReturn;
	}

	protected void cacheFactory(Locale locale, HttpServletRequest request, BeanFactory factory) {
		if (isCache() && (factory != null)) {
			this.cache.put(constrcutCachingKey(locale, request), factory);
		}
	}

	/**
	 * The superclass uses this key for its cached views. For the view "home" on a printer-friendly
	 * request, the key is "home-pf-" followed by the locale's hash code.
	 */
	protected Object getCacheKey(String viewName, Locale locale) {
		HttpServletRequest request = null;
		RequestAttributes attributes = RequestContextHolder.currentRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			request = ((ServletRequestAttributes) attributes).getRequest();
		}
		// The view key is the view name followed by the page kind and locale key. A normal page with
		// a null locale gives the bare view name.
		return viewName + constrcutCachingKey(locale, request);
	}

	/**
	 * The kind of page the request asks for (printer friendly, media template, web widget, widget,
	 * blank), as a prefix; "" for a normal page or no request.
	 */
	protected String getViewPrefix(HttpServletRequest request) {
		// The checks run in this order, so a request that is both printer friendly and a widget
		// counts as printer friendly.
		if (request == null) {
			return "";
		} else if (ParameterManager.isPrinterFriendly(request)) {
			return PRINTER_FRIENDLY_PREFIX;
		} else if (ParameterManager.isMediaTemplate(request)) {
			return MEDIA_TEMAPLTE_PREFIX;
		} else if (ParameterManager.isWebWidget(request)) {
			return WEB_WIDGET_PREFIX;
		} else if (ParameterManager.isWidget(request)) {
			return WIDGET_PREFIX;
		} else if (ParameterManager.isBlankTemplate(request)) {
			return EMPTY_PREFIX;
		}
		return "";
	}

	/**
	 * The page kind prefix followed by the locale's hashCode; a null locale adds nothing.
	 */
	protected String constrcutCachingKey(Locale locale, HttpServletRequest request) {
		String key = getViewPrefix(request);
		if (locale != null) {
			key = key + locale.hashCode();
		}

		return key;
	}

	protected ResourceBundle getBundle(String basename, Locale locale) throws MissingResourceException {
		return ResourceBundle.getBundle(basename, locale, this.bundleClassLoader);
	}

	@Override
	public void destroy() throws BeansException {
		// Only contexts are closed; other factories are simply dropped with the cache.
		for (BeanFactory factory : this.cache.values()) {
			if (factory instanceof ConfigurableApplicationContext) {
				((ConfigurableApplicationContext) factory).close();
			}
		}
		// After clearing, a later loadView builds fresh contexts.
		this.cache.clear();
	}
}
