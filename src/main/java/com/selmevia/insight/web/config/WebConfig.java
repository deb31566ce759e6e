/*
 * Sets up the Spring MVC web layer: it reads settings from luna.properties, builds the interceptor
 * chain, the URL mapping for the multi-action controllers, the named views, the view, exception
 * and theme resolvers, and the JAXB marshallers. addInterceptors defines the interceptor order
 * once, and multiActionHandlerMapping replays it, so annotated and multi-action controllers sit
 * behind the same chain. Bean methods called from inside this class go through the configuration
 * proxy, so repeated calls such as jaxbMarshaller() or siteRedirect() yield the container's single
 * bean rather than new objects. The helpful-tips beans load helpful-tips.yml twice: once as
 * flattened properties and once as a path-to-tip map.
 */
package com.selmevia.insight.web.config;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.ChangeActivity;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.shibboleth.web.servlet.ShibAuthenticationInterceptor;
import com.selmevia.insight.web.controller.AjaxServicesController;
import com.selmevia.insight.web.controller.OAIController;
import com.selmevia.insight.web.controller.SlideShowController;
import com.selmevia.insight.web.controller.ThumbnailViewController;
import com.selmevia.insight.web.service.EditorLibraryUrls;
import com.selmevia.insight.web.servlet.ApplicationConfigurationInterceptor;
import com.selmevia.insight.web.servlet.AuthenicationInterceptor;
import com.selmevia.insight.web.servlet.HelpfulTipsInterceptor;
import com.selmevia.insight.web.servlet.MediaGroupPasswordRequiredInterceptor;
import com.selmevia.insight.web.servlet.PasswordInterceptor;
import com.selmevia.insight.web.servlet.PresentationPasswordRequiredInterceptor;
import com.selmevia.insight.web.servlet.RateLimitingInterceptor;
import com.selmevia.insight.web.servlet.ReCaptchaInterceptor;
import com.selmevia.insight.web.servlet.SharedLinkPasswordRequiredInterceptor;
import com.selmevia.insight.web.servlet.SiteMaintenanceInterceptor;
import com.selmevia.insight.web.servlet.SiteOperationsInterceptor;
import com.selmevia.insight.web.servlet.SiteRedirectInterceptor;
import com.selmevia.insight.web.servlet.UserSettingsInterceptor;
import com.selmevia.insight.web.servlet.theme.CollectionThemeResolver;
import com.selmevia.insight.web.servlet.view.CompressedFolderView;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.servlet.view.KeynotePresentationExportView;
import com.selmevia.insight.web.servlet.view.MediaExportPowerPointView;
import com.selmevia.insight.web.servlet.view.MediaExportView;
import com.selmevia.insight.web.servlet.view.OAIView;
import com.selmevia.insight.web.servlet.view.PowerpointPresentationExportView;
import com.selmevia.insight.web.servlet.view.SimpleContentAtomView;
import com.selmevia.orion.editor.servlet.view.ResourceBundleParameterViewResolver;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;
import org.apache.commons.lang.StringUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.YamlPropertiesFactoryBean;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.servlet.ThemeResolver;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.servlet.mvc.multiaction.PropertiesMethodNameResolver;
import org.springframework.web.servlet.theme.ThemeChangeInterceptor;
import org.springframework.web.servlet.view.ResourceBundleViewResolver;

@Configuration
@PropertySource("classpath:luna.properties")
@ComponentScan(basePackages = { "com.selmevia.insight.web.controller",
		"com.selmevia.insight.web.service", "com.selmevia.insight.shibboleth.web.Controller" })
@EnableWebMvc
public class WebConfig implements WebMvcConfigurer {

	// ========================================================================
	// Property Values
	@Value("${simpleContentAtomView.mimeTypes}")
	private String mimeTypes;

	// Scratch folder handed to each export view below, shared by all four of them.
	@Value("${general.tempFolder}")
	private String tempFolder;

	@Value("${export.defaultExtension}")
	private String defaultExtension;

	@Value("${export.supportedFileExtensions}")
	private String supportedFileExtensions;

	@Value("${mediaExportPowerPointView.supportedFileExtensions}")
	private String mediaExportPowerPointViewSupportedFileExtensions;

	// Parsed as a long, so the property must be a whole number; only MediaExportView receives this
	// cap.
	@Value("${mediaExportView.maxExportBytes}")
	private long maxExportBytes;

	@Value("${keynotePresentationExportView.keynoteTemplateFile}")
	private String keynoteTemplateFile;

	// Spring splits the comma-separated value into the array, so the default gives one entry per
	// path, from "/verify" to "/logout".
	@Value("${recaptcha.bypass.paths:/verify,/validate,/as/search,/as/fetchRelatedItemFacets,/as/fetchMediaSearch,/iiif/,/oai,/chat,/logout}")
	private String[] recaptchaBypassPaths;

	// Kept as a String; when the property is absent it is "0", and it is passed unchanged to
	// SiteRedirectInterceptor.
	@Value("${tinyUrl.sitePreference:0}")
	private String sitePreference;

	// Defaults to the empty string when the property is absent.
	@Value("${tinyUrl.lunaversalPath:}")
	private String lunaversalPath;

	// ========================================================================
	// Instance Variables

	@Autowired
	private MessageSource messageSource;

	// The facade picked by the "insightBase" qualifier; it goes to the user-settings and reCAPTCHA
	// interceptors, while other beans take an InsightFacade as a method argument.
	@Autowired
	@Qualifier("insightBase")
	private InsightFacade insightBase;

    // Decides which authentication interceptor class authenticationInterceptor() builds; false
    // when the property is absent.
    @Value("${shib.enabled:false}")
    private boolean shibEnabled;

	// Injected as a field because its bean method takes arguments, so addInterceptors cannot
	// simply call that method the way it calls the others.
	@Autowired
	private HelpfulTipsInterceptor helpfulTipsInterceptor;
	
	// ========================================================================
	// Lifecycle Methods
	
	@PostConstruct
	public void init() {
		// Runs once, after injection has filled the fields above.
		System.out.println(">>> WebConfig initialized");
	}

	// ========================================================================
	// Initialization Methods
	@Bean
	public AuthenicationInterceptor authenticationInterceptor() {
        // The Shibboleth class is returned under the AuthenicationInterceptor type, so it must
        // extend that class; both variants are registered at the same place in the chain.
        if (shibEnabled) {
            return new ShibAuthenticationInterceptor();
        } else {
            return new AuthenicationInterceptor();
        }
	}

	@Bean
	public ApplicationConfigurationInterceptor appConfigInterceptor() {
		return new ApplicationConfigurationInterceptor();
	}

	@Bean
	public UserSettingsInterceptor userSettingsInterceptor() {
		UserSettingsInterceptor interceptor = new UserSettingsInterceptor();
		interceptor.setInsight(insightBase);
		return interceptor;
	}

	// Both values come straight from the tinyUrl properties, so redirects follow the same site
	// choice that tiny URLs do.
	@Bean
	public SiteRedirectInterceptor siteRedirect() {
		SiteRedirectInterceptor interceptor = new SiteRedirectInterceptor();
		// the same site preference that the tiny URLs follow
		interceptor.setSitePreference(sitePreference);
		interceptor.setLunaversalPath(lunaversalPath);
		return interceptor;
	}

	@Bean
	public SiteMaintenanceInterceptor siteMaintenance() {
		return new SiteMaintenanceInterceptor();
	}

	@Bean
	public SiteOperationsInterceptor siteOperationsInterceptor() {
		return new SiteOperationsInterceptor();
	}
	
	@Bean
	public RateLimitingInterceptor rateLimitingInterceptor() {
		return new RateLimitingInterceptor();
	}

	@Bean
	public PasswordInterceptor passwordInterceptor() {
		return new PasswordInterceptor();
	}

	@Bean
	public MediaGroupPasswordRequiredInterceptor mediaGroupPasswordRequiredInterceptor() {
		return new MediaGroupPasswordRequiredInterceptor();
	}

	@Bean
	public PresentationPasswordRequiredInterceptor presentationPasswordRequiredInterceptor() {
		return new PresentationPasswordRequiredInterceptor();
	}

	@Bean
	public ThemeChangeInterceptor themeChangeInterceptor() {
		return new ThemeChangeInterceptor();
	}

	@Bean
	public SharedLinkPasswordRequiredInterceptor sharedLinkPasswordRequiredInterceptor() {
		return new SharedLinkPasswordRequiredInterceptor();
	}
	
	// Gets the bypass list from recaptcha.bypass.paths, or its built-in default, together with the
	// insightBase facade.
	@Bean
	public ReCaptchaInterceptor reCaptchaInterceptor() {
		  ReCaptchaInterceptor interceptor = new ReCaptchaInterceptor();
		  interceptor.setRecaptchaBypassPaths(recaptchaBypassPaths);
		  interceptor.setInsight(insightBase);
		  return interceptor;
	}

	@Bean
	public Map<String, String> helpfulTipsMap() {
		// YamlPropertiesFactoryBean flattens nested YAML into dotted keys, which is why the prefix
		// test below works on plain strings.
		YamlPropertiesFactoryBean yamlFactory = new YamlPropertiesFactoryBean();
		yamlFactory.setResources(new ClassPathResource("helpful-tips.yml"));

		// Guarded below because the factory's result is checked for null before any key is read.
		Properties props = yamlFactory.getObject();
		
		// Collect the "helpful.tips.map.*" entries, keyed by the path after the prefix
		Map<String, String> tips = new HashMap<>();

		// A missing or unreadable result simply yields an empty map, and the interceptor then has
		// no path-specific tips.
		if (props != null) {
			for (String key : props.stringPropertyNames()) {
				if (key.startsWith("helpful.tips.map.")) {
					// Example: the flattened key "helpful.tips.map.search" becomes the map key
					// "search", with the same value; keys lacking the prefix are ignored.
					String path = key.substring("helpful.tips.map.".length());
					tips.put(path, props.getProperty(key));
				}
			}
		}

		return tips;
	}    		
    
	// The map and Properties arguments are resolved by Spring from helpfulTipsMap() and
	// helpfulTipsProperties(), which read the same YAML file.
	@Bean
	public HelpfulTipsInterceptor helpfulTipsInterceptor(
		Map<String, String> helpfulTipsMap,
		Properties helpfulTipsProperties
	) {
		HelpfulTipsInterceptor interceptor = new HelpfulTipsInterceptor();

		interceptor.setHelpfulTipsMap(helpfulTipsMap);
		// Both help URLs fall back to the same page when their keys are absent from the YAML.
		interceptor.setUserSettingsUrl(
			helpfulTipsProperties.getProperty("helpful.tips.userSettingsUrl", "/luna/help/userSettingsHelp.html")
		);
		interceptor.setDefaultHelpUrl(
			helpfulTipsProperties.getProperty("helpful.tips.defaultHelpUrl", "/luna/help/userSettingsHelp.html")
		);
		// The display-state string also has a built-in fallback, used when the YAML does not
		// define it.
		interceptor.setDefaultDisplayHelpFulTips(
			helpfulTipsProperties.getProperty("helpful.tips.defaultDisplayHelpfulTips", "00000000000000000000000000")
		);
		
		return interceptor;
	}

	// May return null if the YAML cannot be loaded, and helpfulTipsInterceptor() calls getProperty
	// on it without a check.
	@Bean
	public Properties helpfulTipsProperties() {
		YamlPropertiesFactoryBean yamlFactory = new YamlPropertiesFactoryBean();
		yamlFactory.setResources(new ClassPathResource("helpful-tips.yml"));
		return yamlFactory.getObject(); // returns Properties object from YAML
	}    		
			
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// order is important
		registry.addInterceptor(appConfigInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		// Redirect, maintenance and operations checks run before authentication, so they act even
		// for users who are not signed in.
		registry.addInterceptor(siteRedirect()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(siteMaintenance()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(siteOperationsInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		// Only this interceptor also skips "/logout", so signing out never triggers the
		// authentication check.
		registry.addInterceptor(authenticationInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**", "/logout");
		// reCAPTCHA comes after authentication, so it can rely on whatever the authentication step
		// has already set up.
		registry.addInterceptor(reCaptchaInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(rateLimitingInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(passwordInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(mediaGroupPasswordRequiredInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(presentationPasswordRequiredInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(themeChangeInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(userSettingsInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
		// Uses the injected field rather than a bean method call, unlike every other line here.
		registry.addInterceptor(helpfulTipsInterceptor).addPathPatterns("/**").excludePathPatterns("/service/**");
		registry.addInterceptor(sharedLinkPasswordRequiredInterceptor()).addPathPatterns("/**").excludePathPatterns("/service/**");
	}

	// ================================================================================================================
	// Multi-action controllers: each serves its URLs through the handler method its resolver names, behind the
	// same interceptors as the annotated controllers.
	// ================================================================================================================
	@Bean
	public SimpleUrlHandlerMapping multiActionHandlerMapping(InsightFacade insight, EditorLibraryUrls editorLibraryUrls) {
		// Each controller is created by hand rather than scanned, so its dependencies and method
		// resolver must be set here.
		ThumbnailViewController thumbnails = new ThumbnailViewController();
		thumbnails.setInsight(insight);
		thumbnails.setMessageSource(messageSource);
		// My Media's library, as MediaUploadController reaches it
		thumbnails.setLunaLibraryUrl(editorLibraryUrls.getCoreLibraryBaseUrl());
		thumbnails.setMethodNameResolver(methodNames("/view/all/**=handleViewAll", "/view/search/**=handleSearchView",
				"/view/search/export=handleExportSearchMedia", "/view/collection/**=handleViewCollection",
				"/view/group/**=handleViewGroup", "/view/fetchGroupImages=handleFetchGroupImages",
				"/view/myMedia=handleMyMediaView", "/view/mediaSummary=handleMediaSummary",
				"/view/setCollapsibleContainerState=handleSetCollapsibleContainerState"));
		// The OAI controller has a single URL, and every request there goes to dispatchRequest.
		OAIController oai = new OAIController();
		oai.setInsight(insight);
		oai.setMethodNameResolver(methodNames("/oai=dispatchRequest"));
		SlideShowController slideShows = new SlideShowController();
		slideShows.setInsight(insight);
		slideShows.setMethodNameResolver(methodNames("/slideshow/group/batch/**=handleGroupSlideShowBatch",
				"/slideshow/group/**=handleGroupSlideShow", "/slideshow/search/batch=handleSearchSlideShowBatch",
				"/slideshow/search=handleSearchSlideShow",
				"/slideshow/collection/**=handleCollectionSlideShow", "/slideshow/fetchSlides=handleFetchSlidesForSlideShow",
				"/playback/presentation/**=handlePresentationSlideShow"));
		AjaxServicesController ajaxServices = new AjaxServicesController();
		ajaxServices.setInsight(insight);
		// Several of these "/as/" paths also appear in the reCAPTCHA bypass default, so those
		// searches are not challenged.
		ajaxServices.setMethodNameResolver(methodNames("/as/search=handleViewerApiSearch",
				"/as/fetchMediaSearch=handleMediaSearch", "/as/fetchRelatedItemFacets=handleRelatedItemFacets",
				"/as/fetchMediaGroupSearch=handleMediaGroupSearch", "/as/annotationSearch=handleAnnotationSearch",
				"/as/mediaAnnotationSearch=handleMediaAnnotationSearch",
				"/as/catalogAnnotationSearch=handleCatalogAnnotationSearch"));

		// Keys are Ant patterns that pick the controller; each controller's own resolver then
		// picks its method from the full path.
		Map<String, Object> urls = new HashMap<String, Object>();
		urls.put("/view/**", thumbnails);
		urls.put("/oai", oai);
		urls.put("/slideshow/**", slideShows);
		urls.put("/playback/**", slideShows);
		urls.put("/as/**", ajaxServices);
		// ahead of the annotated controllers: HomeController's "/**/" would take these URLs too
		SimpleUrlHandlerMapping mapping = new SimpleUrlHandlerMapping(urls, -1);
		// An anonymous registry is filled by the same addInterceptors method and read back through
		// the protected getInterceptors, giving these controllers the identical chain and order.
		mapping.setInterceptors(new InterceptorRegistry() {
			Object[] all() {
				addInterceptors(this);
				return getInterceptors().toArray();
			}
		}.all());
		return mapping;
	}

	// Turns "path=method" strings into the Properties a PropertiesMethodNameResolver expects.
	private static PropertiesMethodNameResolver methodNames(String... mappings) {
		Properties properties = new Properties();
		for (String mapping : mappings) {
			// Splits at the first "=": "/oai=dispatchRequest" gives key "/oai" and value
			// "dispatchRequest"; a string without "=" maps to an empty method name, and a repeated
			// path keeps the last method.
			properties.setProperty(StringUtils.substringBefore(mapping, "="), StringUtils.substringAfter(mapping, "="));
		}
		PropertiesMethodNameResolver resolver = new PropertiesMethodNameResolver();
		resolver.setMappings(properties);
		return resolver;
	}

	// ================================================================================================================
	// Global Controller Views
	// ================================================================================================================
	@Bean
	public JsonView fetchMediaGroupView() {
		// Each JsonView here is a separate bean whose name is its method name, so views are told
		// apart only by that name.
		return new JsonView();
	}

	@Bean
	public JsonView fetchPresentationView() {
		return new JsonView();
	}

	@Bean
	public JsonView mediaSearchSuggestionsView() {
		return new JsonView();
	}

	@Bean
	public JsonView reorderMediaGroupView() {
		return new JsonView();
	}

	@Bean
	public JsonView mediaSearchFieldsView() {
		return new JsonView();
	}

	@Bean
	public JsonView getMediaUploadTicketView() {
		return new JsonView();
	}

	@Bean
	public JsonView updateMediaView() {
		return new JsonView();
	}

	@Bean
	public JsonView getUploadedMediaView() {
		return new JsonView();
	}

	@Bean
	public JsonView slideShowBatchView() {
		return new JsonView();
	}

	@Bean
	public JsonView fetchedContentView() {
		return new JsonView();
	}

	// Receives the raw simpleContentAtomView.mimeTypes string unchanged.
	@Bean
	public SimpleContentAtomView simpleContentAtomView() {
		SimpleContentAtomView view = new SimpleContentAtomView();
		view.setMimeTypes(mimeTypes);

		return view;
	}

	@Bean
	public JsonView fetchMediaView() {
		return new JsonView();
	}

	@Bean
	public JsonView getBookDetailsView() {
		return new JsonView();
	}

	@Bean
	public JsonView fetchBookThumbnailsView() {
		return new JsonView();
	}

	// ================================================================================================================
	// Global Controller Views
	// ================================================================================================================

	@Bean
	public OAIView oaiView() {
		// Like the other plain views, it is built with its default settings.
		return new OAIView();
	}

	@Bean
	public CompressedFolderView requestPublicContentView() {
		return new CompressedFolderView();
	}

	// Gets the shared temp folder and default extension, the general export extension list and the
	// byte cap.
	@Bean
	public MediaExportView mediaExportView() {
		MediaExportView view = new MediaExportView();
		view.setTempFolder(tempFolder);
		view.setDefaultExtension(defaultExtension);
		view.setMaxExportBytes(maxExportBytes);
		view.setSupportedFileExtensions(supportedFileExtensions);

		return view;
	}

	// Shares the default extension but takes its own extension list, and no byte cap is set on it.
	@Bean
	public MediaExportPowerPointView mediaExportPowerPointView() {
		MediaExportPowerPointView view = new MediaExportPowerPointView();
		view.setTempFolder(tempFolder);
		view.setDefaultExtension(defaultExtension);
		view.setSupportedFileExtensions(mediaExportPowerPointViewSupportedFileExtensions);

		return view;
	}

	// Needs only the temp folder; nothing else is configured.
	@Bean
	public PowerpointPresentationExportView powerpointPresentationExportView() {
		PowerpointPresentationExportView view = new PowerpointPresentationExportView();
		view.setTempFolder(tempFolder);

		return view;
	}

	// Besides the temp folder, it takes the template file named in
	// keynotePresentationExportView.keynoteTemplateFile.
	@Bean
	public KeynotePresentationExportView keynotePresentationExportView() {
		KeynotePresentationExportView view = new KeynotePresentationExportView();
		view.setTempFolder(tempFolder);
		view.setKeynoteTemplateFile(keynoteTemplateFile);

		return view;
	}

	@Bean
	public JsonView detailViewSubmit() {
		return new JsonView();
	}

	// ========================================================================
	// Misc Services

	@Bean
	public ViewResolver workspaceViewResolver() {
		// Resolves view names from the views-workspace bundle, with workspaceModelView as the
		// default parent.
		ResourceBundleViewResolver viewResolver = new ResourceBundleViewResolver();
		viewResolver.setBasename("views-workspace");
		// Order 1 means this resolver is consulted after viewResolver (order 0).
		viewResolver.setOrder(1);
		viewResolver.setDefaultParentView("workspaceModelView");

		return viewResolver;
	}

	// Resolves view names from the views-insight bundle and is consulted first among the resolvers
	// here.
	@Bean
	public ViewResolver viewResolver() {
		ResourceBundleParameterViewResolver viewResolver = new ResourceBundleParameterViewResolver();
		viewResolver.setBasename("views-insight");
		// With the lower order value, names present in both bundles are resolved here before the
		// workspace resolver sees them.
		viewResolver.setOrder(0);
		viewResolver.setDefaultParentView("modelView");
		viewResolver.setPrinterFriendlyView("printerFriendlyModelView");
		viewResolver.setMediaTemplateView("mediaTemplateView");
		viewResolver.setWidgetView("widgetModelView");
		viewResolver.setWebWidgetView("webWidgetModelView");
		viewResolver.setEmptyView("emptyView");

		return viewResolver;
	}

	// Only AuthenticationFailureException is mapped, so any other exception passes on to the
	// remaining resolvers.
	@Bean
	public SimpleMappingExceptionResolver exceptionResolver() {
		// the refusals the controllers throw (e.g. editing another user's group) show the page for refusals
		SimpleMappingExceptionResolver resolver = new SimpleMappingExceptionResolver();
		Properties mappings = new Properties();
		// Keyed by class name; SimpleMappingExceptionResolver also matches subclasses of the
		// exception.
		mappings.setProperty(AuthenticationFailureException.class.getName(), "accessErrorView");
		resolver.setExceptionMappings(mappings);
		return resolver;
	}

	// The resolver gets the facade so it can work out a theme from collection data.
	@Bean
	public ThemeResolver themeResolver(@Autowired InsightFacade insight) {
		CollectionThemeResolver themeResolver = new CollectionThemeResolver();
		themeResolver.setInsight(insight);
		// "spring" is the fallback theme name when the resolver cannot find a collection theme.
		themeResolver.setDefaultThemeName("spring");

		return themeResolver;
	}
	
	// ========================================================================
	// JaxB Marshallers

    /**
     * Marshaller used for Collection.
     */
    @Bean
    public MarshallingHttpMessageConverter marshallingHttpMessageConverter() {
        // Acts as an HTTP message converter that reads and writes XML for the Collection type.
        MarshallingHttpMessageConverter marshallingMessageConverter = new MarshallingHttpMessageConverter();
        // Both calls return the same proxied jaxbMarshaller bean, so one JAXB context serves
        // reading and writing.
        marshallingMessageConverter.setMarshaller(jaxbMarshaller());
        marshallingMessageConverter.setUnmarshaller(jaxbMarshaller());
        return marshallingMessageConverter;
    }

    /**
     * Marshaller used for Collection Entity
     */
    @Bean
    public Jaxb2Marshaller jaxbMarshaller() {
        // Binds only Collection, so this converter can handle no other XML type.
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        Class<?>[] classesToBeBound = new Class[] { Collection.class };
        marshaller.setClassesToBeBound(classesToBeBound);
        return marshaller;
    }

    /**
     * Marshaller of the security RestTemplate (SecurityConfig): the security service's XML.
     */
    @Bean
    public Jaxb2Marshaller securityMarshaller() {
        // Binds the security types plus the user, media collection and change classes, so XML from
        // the security service can be read into any of them.
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        Class<?>[] classesToBeBound = new Class[] {
                LunaAuthenticationInfo.class,
                LunaAuthorizationInfo.class,
                LunaToken.class,
                User.class,
                MediaCollection.class,
                ExtendedCollectionProperties.class,
                SharedMediaCollection.class,
                ChangeActivity.class,
                ChangeCollection.class,
                ChangeItem.class,
                ChangeObject.class,
                ChangePage.class,
                ChangeResource.class, };

        // Adding a new type to the security exchange needs its class listed above, or JAXB will
        // not recognise it.
        marshaller.setClassesToBeBound(classesToBeBound);

        return marshaller;
    }	
}
