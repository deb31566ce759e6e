/*
 * Builds the URL of a media template page and chooses the template by the media file's extension.
 * The extension is read first from a LunaMedia source URL. If that gives nothing, it is read from
 * the media's largest available URL, but only when supported extensions are listed. Otherwise it
 * falls back to "default". Four parameters are then added to the base template URL from
 * InsightWebUtils, and resetFields clears the attributes so a reused tag instance starts fresh.
 */
package com.selmevia.insight.web.tags;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContext;

public class MediaTemplateTag extends BaseURLTag {
	static final long serialVersionUID = 1282339093939012121L;

	protected static final String DEFAULT_FILE_EXTENSION = "default";

	// tag parameters
	protected Media media;
	protected String templateDirectory;
	/**
	 * Given to the extension lookups as their fallback value; resetFields restores it to
	 * "default".
	 */
	protected String defaultFileExtension = DEFAULT_FILE_EXTENSION;
	protected String view;
	protected String supportedFileExtensions; // comma delimited list of file extensions that correspond to files in
												// template

	@Override
	protected String constructUrl() {
		String toReturn = "";
		// do the required tag attributes exist?
		if (StringUtils.isNotEmpty(templateDirectory)) {
			String extension = "";

			// do we have media with a lunamedia url?
			if (media instanceof LunaMedia && StringUtils.isNotEmpty(((LunaMedia) media).getUrlSource())) {
				extension = FileUtils.getMediaFileExtensionFromUrl(
						((LunaMedia) media).getUrlSource(), supportedFileExtensions, defaultFileExtension);
			}
			// do we have media with a source file and no extension yet?
			if (media != null && StringUtils.isEmpty(extension)) {
				// are templates based on file extension?
				if (StringUtils.isNotEmpty(supportedFileExtensions)) {
					extension = FileUtils.getMediaFileExtensionFromUrl(
							media.getLargestUrlAvailable(), supportedFileExtensions, defaultFileExtension);
				}
			}

			// When neither lookup produced a value, the constant "default" is used rather than the
			// defaultFileExtension attribute.
			if (StringUtils.isEmpty(extension)) {
				extension = DEFAULT_FILE_EXTENSION;
			}

			// get the web domain
			String appContext = getApplicationContext();
			HttpServletRequest request = getRequest();
			String domain = this.getNonSecureDomain();
			// The page must set a RequestContext under "rc"; otherwise rc is null and the
			// following line throws.
			RequestContext rc = (RequestContext) request.getAttribute("rc");
			WebApplicationContext wac = rc.getWebApplicationContext();
			MessageSource ms = (MessageSource) wac.getBean("messageSource");
			toReturn = InsightWebUtils.constructMediaTemplateUrl(domain, appContext, ms);

			// now add required parameters
			toReturn += "?" + ParameterManager.ParamNames.mediaTemplate + "=1";
			toReturn += "&" + ParameterManager.ParamNames.tpath + "=" + templateDirectory;
			toReturn += "&" + ParameterManager.ParamNames.view + "=" + view;
			toReturn += "&" + ParameterManager.ParamNames.ext + "=" + extension;

		}
		else {
			// Without a templateDirectory, this placeholder text is returned in place of a URL.
			toReturn = "???Missing Values for template url???";
		}
		return toReturn;
	}

	@Override
	protected String getMessage(MessageManager.MessageKeys messageKey) {
		// Message text is resolved through WebMessageManager against the current page request.
		return WebMessageManager.getMessage(messageKey, getRequest());
	}

	@Override
	protected HttpServletRequest getRequest() {
		return (HttpServletRequest) pageContext.getRequest();
	}

	@Override
	protected void resetFields() {
		// Restores every attribute to its starting value; defaultFileExtension returns to
		// "default" rather than null.
		this.media = null;
		this.templateDirectory = null;
		this.defaultFileExtension = DEFAULT_FILE_EXTENSION;
		this.view = null;
		this.supportedFileExtensions = null;
	}

	public Media getMedia() {
		return this.media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	public String getTemplateDirectory() {
		return this.templateDirectory;
	}

	public void setTemplateDirectory(String templateDirectory) {
		this.templateDirectory = templateDirectory;
	}

	public String getSupportedFileExtensions() {
		return supportedFileExtensions;
	}

	public void setSupportedFileExtensions(String supportedFileExtensions) {
		this.supportedFileExtensions = supportedFileExtensions;
	}

	public String getDefaultFileExtension() {
		return defaultFileExtension;
	}

	public void setDefaultFileExtension(String defaultFileExtension) {
		this.defaultFileExtension = defaultFileExtension;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}
}
