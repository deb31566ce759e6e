/*
 * Builds the Spring beans for message lookup, five form validators, an empty list of maintainable
 * objects, the annotation importer and the client chain for the library HTTP service. That chain
 * runs in one direction: four HTTP message converters go into LibraryHttpClientFactory, the
 * factory plus credentials and URLs from luna.properties go into LibraryHttpAdapter, and the
 * adapter backs LibraryHttpDao, which Spring initializes after its setters run. The annotation
 * importer gets its directory paths from the injected @Value fields, so those fields must be
 * filled before that bean method runs, which Spring guarantees for field injection. Methods
 * without @Bean are plain Java methods, and their results are used only where other methods here
 * call them directly.
 */
package com.selmevia.insight.web.config;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.http.LibraryHttpDao;
import com.selmevia.insight.core.dao.lucene.SolrLunaMediaDAO;
import com.selmevia.insight.core.domain.annotation.AnnotationImporter;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.logic.StandardInsight;
import com.selmevia.insight.core.domain.logic.StandardInsightViewer;
import com.selmevia.insight.core.http.LibraryHttpAdapter;
import com.selmevia.insight.core.http.LibraryHttpClientFactory;
import com.selmevia.insight.web.validator.FolderValidator;
import com.selmevia.insight.web.validator.MediaGroupValidator;
import com.selmevia.insight.web.validator.NewUserValidator;
import com.selmevia.insight.web.validator.PresentationValidator;
import com.selmevia.insight.web.validator.UserSettingsValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;

/**
 * Wires message lookup, form validators, the annotation importer and the library HTTP client. The
 * two insight beans are defined in JdbcConfig.
 */
@Configuration
@EnableCaching
@PropertySource("classpath:luna.properties")
@ComponentScan(basePackages = {"com.selmevia.insight.core.dao", "com.selmevia.insight.web.config"})
public class InsightCoreConfig {

    // Path 1 has no default, so startup fails if it is missing. Paths 2 to 8 default to an empty
    // string.
    @Value("${annotationImporter.annotationDirPath.1}")
    private String annotationDirPath1;

    @Value("${annotationImporter.annotationDirPath.2:}")
    private String annotationDirPath2;

    @Value("${annotationImporter.annotationDirPath.3:}")
    private String annotationDirPath3;

    @Value("${annotationImporter.annotationDirPath.4:}")
    private String annotationDirPath4;

    @Value("${annotationImporter.annotationDirPath.5:}")
    private String annotationDirPath5;

    @Value("${annotationImporter.annotationDirPath.6:}")
    private String annotationDirPath6;

    @Value("${annotationImporter.annotationDirPath.7:}")
    private String annotationDirPath7;

    @Value("${annotationImporter.annotationDirPath.8:}")
    private String annotationDirPath8;

    // Like path 1, this placeholder has no default, so a missing mediaListDirPath property stops
    // the context from starting.
    @Value("${annotationImporter.mediaListDirPath}")
    private String mediaListDirPath;
    
    // Runs once after field injection, so every @Value field above is already set when the message
    // prints.
    @PostConstruct
    public void init() {
        System.out.println(">>> InsightCoreConfig initialized");
    }

    @Bean
    public MessageSource messageSource() {
        // Spring's application context uses the bean named messageSource to resolve messages.
        // Locale variants such as messages_fr.properties are found from the same basename.
        ReloadableResourceBundleMessageSource ms = new ReloadableResourceBundleMessageSource();
        // The basename is resolved through the web application's resource loader. The files are
        // rechecked for changes at most once per second.
        ms.setBasename("/WEB-INF/classes/messages");
        ms.setCacheSeconds(1);
        return ms;
    }

    // The list is mutable and starts empty. Nothing in this class adds entries to it.
    @Bean
    public List<Maintainable> maintainableObjects() {

        return new ArrayList<>();
    }

    // Each validator is built with its no-argument constructor and no settings. Its bean name
    // keeps the Bean suffix, so lookups by name must use names such as presentationValidatorBean.
    @Bean
    public PresentationValidator presentationValidatorBean() {
        return new PresentationValidator();
    }

    @Bean
    public MediaGroupValidator mediaGroupValidatorBean() {

        return new MediaGroupValidator();
    }

    @Bean
    public UserSettingsValidator userSettingsValidatorBean() {

        return new UserSettingsValidator();
    }

    @Bean
    public NewUserValidator newUserValidatorBean() {

        return new NewUserValidator();
    }

    @Bean
    public FolderValidator folderValidatorBean() {

        return new FolderValidator();
    }

    // The StandardInsight is injected by type. If more than one candidate exists, Spring uses the
    // parameter name insight to pick one.
    @Bean
    public AnnotationImporter annotationImporter(StandardInsight insight) {
        AnnotationImporter annotationImporter = new AnnotationImporter();

        // Path 1 is passed through unconditionally, so a blank value for it reaches the importer
        // as given, unlike slots 2 to 8.
        annotationImporter.setInsight(insight);
        annotationImporter.setMediaListDirPath(mediaListDirPath);
        annotationImporter.setAnnotationDirPath1(annotationDirPath1);

        // An empty or whitespace-only value leaves the importer's own setting for that slot
        // untouched.
        if (!annotationDirPath2.isBlank()) annotationImporter.setAnnotationDirPath2(annotationDirPath2);
        // For example, with path.2 set to /data/a and path.3 set to two spaces, slot 2 is set to
        // /data/a and slot 3 keeps whatever the importer already had.
        if (!annotationDirPath3.isBlank()) annotationImporter.setAnnotationDirPath3(annotationDirPath3);
        if (!annotationDirPath4.isBlank()) annotationImporter.setAnnotationDirPath4(annotationDirPath4);
        if (!annotationDirPath5.isBlank()) annotationImporter.setAnnotationDirPath5(annotationDirPath5);
        if (!annotationDirPath6.isBlank()) annotationImporter.setAnnotationDirPath6(annotationDirPath6);
        if (!annotationDirPath7.isBlank()) annotationImporter.setAnnotationDirPath7(annotationDirPath7);
        if (!annotationDirPath8.isBlank()) annotationImporter.setAnnotationDirPath8(annotationDirPath8);

        return annotationImporter;
    }

    // All four strings are read once, when the bean is created. The password goes to the adapter
    // exactly as it appears in the properties, with no ENC(...) handling here.
    @Bean
    public LibraryHttpAdapter libraryHttpAdapter(
            LibraryHttpClientFactory libraryHttpClientFactory,
            @Value("${libraryHttpAdapter.username}") String username,
            @Value("${libraryHttpAdapter.password}") String password,
            @Value("${libraryHttpAdapter.loginUrl}") String loginUrl,
            @Value("${libraryHttpAdapter.libraryUrl}") String libraryUrl
    ) {
        LibraryHttpAdapter libraryHttpAdapter = new LibraryHttpAdapter();
        libraryHttpAdapter.setUsername(username);
        libraryHttpAdapter.setPassword(password);
        libraryHttpAdapter.setLoginUrl(loginUrl);
        libraryHttpAdapter.setLibraryUrl(libraryUrl);
        // This is the singleton factory built by libraryHttpClientFactory below, passed in by
        // Spring as a parameter.
        libraryHttpAdapter.setLibraryHttpClientFactory(libraryHttpClientFactory);

        return libraryHttpAdapter;
    }

    // initialize is called by Spring after these setters have run.
    @Bean(initMethod = "initialize")
    public LibraryHttpDao libraryHttpDao(LibraryHttpAdapter libraryHttpAdapter) {
        // Spring calls initialize only after this method returns, so the cache size and adapter
        // are in place first. A missing no-argument initialize method on LibraryHttpDao would fail
        // context startup.
        LibraryHttpDao libraryHttpDao = new LibraryHttpDao();
        // The cache limit is fixed in code rather than read from luna.properties.
        libraryHttpDao.setMaxCacheSize(5000);
        libraryHttpDao.setLibraryHttpAdapter(libraryHttpAdapter);
        return libraryHttpDao;
    }

    // All four converters are resolved by type from the whole context. The string, marshalling and
    // JSON converter methods in this class are not beans, so those instances come from other
    // configuration.
    @Bean
    public LibraryHttpClientFactory libraryHttpClientFactory(
            StringHttpMessageConverter stringHttpMessageConverter,
            MarshallingHttpMessageConverter marshallingHttpMessageConverter,
            FormHttpMessageConverter formHttpMessageConverter,
            MappingJackson2HttpMessageConverter jsonConverter
    ) {
        // Changing the order of the list changes which converter the factory sees first for a
        // given content type.
        LibraryHttpClientFactory libraryHttpClientFactory = new LibraryHttpClientFactory();

        // List.of gives an unmodifiable list that rejects nulls, and keeps the converters in the
        // order listed.
        libraryHttpClientFactory.setMessageConverters(List.of(stringHttpMessageConverter, marshallingHttpMessageConverter, formHttpMessageConverter, jsonConverter));
        // If the factory reads this as milliseconds, 3600000 is one hour.
        libraryHttpClientFactory.setConnectionManagerTimeout(3600000L);
        return libraryHttpClientFactory;
    }

    @Bean
    public ByteArrayHttpMessageConverter byteArrayHttpMessageConverter() {
        return new ByteArrayHttpMessageConverter();
    }

    // Not a bean: SecurityConfig defines stringHttpMessageConverter.
    public StringHttpMessageConverter stringHttpMessageConverter() {
        return new StringHttpMessageConverter();
    }

    // This is the form converter that the factory method above receives by type.
    @Bean
    public FormHttpMessageConverter formHttpMessageConverter() {
        return new FormHttpMessageConverter();
    }

    // Not a bean: WebConfig defines marshallingHttpMessageConverter.
    public MarshallingHttpMessageConverter marshallingHttpMessageConverter(Jaxb2Marshaller jaxbMarshaller) {
        // One marshaller serves both directions, so reading and writing XML use the same bound
        // classes.
        MarshallingHttpMessageConverter marshallingHttpMessageConverter = new MarshallingHttpMessageConverter();
        marshallingHttpMessageConverter.setMarshaller(jaxbMarshaller);
        marshallingHttpMessageConverter.setUnmarshaller(jaxbMarshaller);
        return marshallingHttpMessageConverter;
    }

    // The bean is registered under the name jaxbMarshaller_ with a trailing underscore, not under
    // the method name, so lookups by name must use that exact string.
    @Bean(name = "jaxbMarshaller_")
    public Jaxb2Marshaller jaxbMarshaller() {
        Jaxb2Marshaller jaxb2Marshaller = new Jaxb2Marshaller();
        // Only com.selmevia.inscribe.domain.Collection (not java.util.Collection) is bound;
        // other root types cannot be marshalled or unmarshalled.
        jaxb2Marshaller.setClassesToBeBound(new Class[] { Collection.class });

        return jaxb2Marshaller;
    }

    // Not a bean: SecurityConfig defines jsonConverter.
    public MappingJackson2HttpMessageConverter jsonConverter() {
        return new MappingJackson2HttpMessageConverter();
    }

    public MediaDao legacyMediaDao() {
        return null;
    }

    public MediaDao libraryMediaDao() {
        return null;
    }

    public MediaDao distributionMediaDao() {
        return null;
    }

    public MediaFieldDao legacyMediaFieldDao() {
        return null;
    }

    public MediaFieldDao distributionMediaFieldDao() {
        return null;
    }

    public SolrLunaMediaDAO solrLunaMediaDAO() {
        return new SolrLunaMediaDAO();
    }

    // Not a bean: JdbcConfig defines insightBase with its DAOs.
    public StandardInsight insightBase() {
        // Each map is keyed by source name, and the same three keys appear in both maps.
        StandardInsight insight = new StandardInsight();
        // LinkedHashMap keeps the keys in insertion order: legacy, lunaLibrary, distribution.
        LinkedHashMap<String, MediaDao> mediaDaoMap = new LinkedHashMap<>();
        mediaDaoMap.put("legacy", legacyMediaDao());
        mediaDaoMap.put("lunaLibrary", libraryMediaDao());
        mediaDaoMap.put("distribution", distributionMediaDao());
        insight.setMediaDao(mediaDaoMap);

        // Keeping the same keys as mediaDaoMap lets a caller look up the field DAO for any source
        // it found in the media map.
        LinkedHashMap<String, MediaFieldDao> mediaFieldDaoMap = new LinkedHashMap<>();
        mediaFieldDaoMap.put("legacy", legacyMediaFieldDao());
        mediaFieldDaoMap.put("lunaLibrary", legacyMediaFieldDao());
        mediaFieldDaoMap.put("distribution", distributionMediaFieldDao());
        insight.setMediaFieldDao(mediaFieldDaoMap);

        return insight;
    }

    // Not a bean: JdbcConfig defines insight (the primary facade) with its DAOs.
    public StandardInsightViewer insight() {
        StandardInsightViewer insight = new StandardInsightViewer();
        // solrLunaMediaDAO() has no @Bean, so Spring does not intercept the call and a new
        // SolrLunaMediaDAO is constructed each time.
        insight.setLunaMediaDAO(solrLunaMediaDAO());

        // The maps are built the same way as in insightBase, but each method creates its own map
        // instances.
        LinkedHashMap<String, MediaDao> mediaDaoMap = new LinkedHashMap<>();
        mediaDaoMap.put("legacy", legacyMediaDao());
        mediaDaoMap.put("lunaLibrary", libraryMediaDao());
        mediaDaoMap.put("distribution", distributionMediaDao());
        insight.setMediaDao(mediaDaoMap);

        LinkedHashMap<String, MediaFieldDao> mediaFieldDaoMap = new LinkedHashMap<>();
        mediaFieldDaoMap.put("legacy", legacyMediaFieldDao());
        mediaFieldDaoMap.put("lunaLibrary", legacyMediaFieldDao());
        mediaFieldDaoMap.put("distribution", distributionMediaFieldDao());
        insight.setMediaFieldDao(mediaFieldDaoMap);
        return insight;
    }
}
