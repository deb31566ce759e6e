/*
 * Builds the data-access layer for Spring. It reads cache sizes, directories and mail settings
 * from luna.properties into fields, then creates the DAO beans and two facade beans, insightBase
 * and insight, that receive them. jdbcBaseDao assembles one map from string keys to table
 * descriptions, built by the ObjectDbAccessMetadata and MapDbAccessMetadata bean methods at the
 * bottom, and most DAOs here take their metadata from it. Both facades run setDaos for the shared
 * DAOs, then get ordered maps of media and media-field DAOs keyed by source name. Because the
 * class is a full @Configuration, calls between its @Bean methods return the container's
 * singletons, so repeated calls such as jdbcBaseDao() or facetsDao() never build a second object.
 */
package com.selmevia.insight.web.config;

import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.http.LibraryHttpDao;
import com.selmevia.insight.core.dao.javax.JavaxSendEmailDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcApplicationConfigurationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.dao.jdbc.JdbcCategoriesDao;
import com.selmevia.insight.core.dao.jdbc.JdbcCollectionDao;
import com.selmevia.insight.core.dao.jdbc.JdbcContentDistributionDao;
import com.selmevia.insight.core.dao.jdbc.JdbcFoldersDao;
import com.selmevia.insight.core.dao.jdbc.JdbcMediaFieldRelationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcMediaGroupsDao;
import com.selmevia.insight.core.dao.jdbc.JdbcMediaManifestDao;
import com.selmevia.insight.core.dao.jdbc.JdbcPresentationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcTinyUrlDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.dao.legacy.LegacyMediaDao;
import com.selmevia.insight.core.dao.legacy.LegacyMediaFieldDao;
import com.selmevia.insight.core.dao.lucene.LuceneAnalyticsGeneratorDao;
import com.selmevia.insight.core.dao.lucene.LuceneBaseDao;
import com.selmevia.insight.core.dao.lucene.LuceneFacetsDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.dao.lucene.SolrLunaMediaDAO;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.dao.simplecache.SimplecacheFailedLoginAttemptDao;
import com.selmevia.insight.core.dao.simplecache.SimplecacheResumptionTokenDao;
import com.selmevia.insight.core.dao.simplecache.SimplecacheUserActivityDao;
import com.selmevia.insight.core.domain.logic.StandardInsight;
import com.selmevia.insight.core.domain.logic.StandardInsightViewer;
import com.selmevia.insight.core.jdbc.MapDbAccessMetadata;
import com.selmevia.insight.core.jdbc.ObjectDbAccessMetadata;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.publisher.common.dao.SolrMediaDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource({ "classpath:luna.properties" })
public class JdbcConfig {

    // Runs once after field injection, so every @Value and @Autowired field is already filled by
    // then; it only writes a marker line to standard output.
    @PostConstruct
    public void init() {
        System.out.println(">>> JdbcConfig initialized");
    }

    // Size settings for the three Simplecache DAOs; like most keys in this class they have no
    // fallback after the colon, so a property source must define them.
    @Value("${resumptionTokenDao.maximumResumptionTokenCache}")
    private int maximumResumptionTokenCache;

    // Passed only to resumptionTokenDao, next to the token cache size above.
    @Value("${resumptionTokenDao.resultPageSize}")
    private int resultPageSize;

    @Value("${userActivityDao.maximumUserActivityCache}")
    private int maximumUserActivityCache;

    @Value("${failedLoginAttemptDao.maximumFailedLoginAttemptCache}")
    private int maximumFailedLoginAttemptCache;

    // Read by both manifestDao and tinyUrlDao, so changing this one key resizes both caches.
    @Value("${manifestDao.maximumManifestCache}")
    private int maximumManifestCache;

    @Value("${categoriesDao.categoryCacheMaxSize}")
    private int categoryCacheMaxSize;

    // The facet settings from here to facetMinCount are copied one-to-one onto facetsDao and are
    // read nowhere else in this class.
    @Value("${facetsDao.maximumNumberOfPickListValues}")
    private int maximumNumberOfPickListValues;

    @Value("${facetsDao.maximumNumberOfValuesPerGivenField}")
    private int maximumNumberOfValuesPerGivenField;

    @Value("${facetsDao.initalizationDelay}")
    private int initalizationDelay;

    @Value("${facetsDao.initializationFacetCountDelay}")
    private int initializationFacetCountDelay;

    @Value("${facetsDao.initializationFacetCountBeforeDelay}")
    private int initializationFacetCountBeforeDelay;

    @Value("${facetsDao.loggingInterval}")
    private int loggingInterval;

    @Value("${facetsDao.facetLimit}")
    private int facetLimit;

    @Value("${facetsDao.facetMinCount}")
    private int facetMinCount;

    // Spring converts a comma-separated property value into this array with one element per entry;
    // without the key the array holds the single default entry.
    @Value("${analyticsDao.sitemapProviders:http://www.google.com/ping?sitemap=}")
    private String[] sitemapProviders;

    // Applied to mediaGroupsDao before its initialize method runs.
    @Value("${mediaGroupsDao.mediaGroupsCacheMaxSize}")
    private int mediaGroupsCacheMaxSize;

    // Lucene
    @Value("${lucene.indexPhysicalDirectory:}")
    private String indexPhysicalDirectory;

    // As with indexPhysicalDirectory, the empty default makes a missing key yield an empty string
    // rather than null, so luceneConnectorFactory still calls the matching setter with that empty
    // value.
    @Value("${lucene.publicIndexPhysicalDirectory:}")
    private String publicIndexPhysicalDirectory;

    @Value("${lucene.facetCacheDirectory:}")
    private String facetCacheDirectory;

    // Required key; handed to contentDistributionDao as its distribution directory.
    @Value("${content.distribution.directory}")
    private String contentDistributionDirectory;

    // Defaults to true when the key is absent.
    @Value("${content.distribution.useCompression:true}")
    private boolean useCompression;

    // Required key; contentDistributionDao receives it as its media search index directory.
    @Value("${content.distribution.index.directory}")
    private String mediaSearchIndexDirectory;

    // the user whose collections are published as public content ("?pdcguid=", publishDistributedContent)
    @Value("${content.distribution.login:}")
    private String contentDistributionLogin;

    // Defaults to an empty string; setDaos copies it, together with the login, into each facade.
    @Value("${content.distribution.password:}")
    private String contentDistributionPassword;

    @Value("${shib.enabled:false}")
    private boolean shibEnabled;

    @Value("${ldap.enabled:false}")
    private boolean ldapEnabled;

    // Provided by another configuration; the same bean goes to both facades through setDaos and to
    // contentDistributionDao.
    @Autowired
    private MediaSearchDao mediaSearchDao;

    // Used by setDaos and facetsDao; insight later replaces the value setDaos gave it with its own
    // injected parameter.
    @Autowired
    private SolrLunaMediaDAO solrLunaMediaDAO;

    // Two SolrMediaDAO beans exist (solrLunaMediaDAO extends SolrMediaDAO); the field name picks
    // solrMediaDAO.
    @Autowired
    private SolrMediaDAO solrMediaDAO;

    // E-mail (SMTP) settings of sendEmailDao
    @Value("${sendEmailDao.smtpHost}")
    private String smtpHost;

    // Port 25 applies only when the key is absent.
    @Value("${sendEmailDao.smtpPort:25}")
    private int smtpPort;

    @Value("${sendEmailDao.smtpUser:}")
    private String smtpUser;

    @Value("${sendEmailDao.smtpPassword:}")
    private String smtpPassword;

    @Value("${sendEmailDao.emailFromAddress}")
    private String emailFromAddress;

    @Value("${sendEmailDao.emailTemplateDir}")
    private String emailTemplateDir;

    @Value("${sendEmailDao.ccOnRegistration:}")
    private String ccOnRegistration;

    // The property key must be spelt exactly enableTsl to be picked up.
    @Value("${sendEmailDao.enableTsl:false}")
    private boolean enableTsl;

    // A missing key leaves this at 0; the value is passed through unchanged.
    @Value("${sendEmailDao.sslPort:0}")
    private int sslPort;

    // Keys are plain strings, each made of a domain class name plus the suffix _Metadata. Nothing
    // checks them at compile time, so a misspelt key leaves that metadata unfindable under the
    // expected name, and because this is a HashMap a repeated key keeps only the last value. Each
    // value comes from a @Bean method, so the map holds container singletons rather than fresh
    // copies.
    @Bean
    public JdbcBaseDao jdbcBaseDao() {
        JdbcBaseDao jdbcBaseDao = new JdbcBaseDao();
        jdbcBaseDao.setObjectDataTablePrefix("ObjectData_");

        Map<String, ObjectDbAccessMetadata> metadataBeans = new HashMap<>();

        //users
        metadataBeans.put("com.selmevia.insight.core.domain.User_Metadata", usersMetadata());
        // DomainUser gets its own bean, but it describes the same USERS table and points at the
        // same user default-collection map bean as User.
        metadataBeans.put("com.selmevia.insight.core.domain.DomainUser_Metadata", domainUsersMetadata());

        //credentials
        metadataBeans.put("com.selmevia.insight.core.domain.Credentials_Metadata", credentialsMetadata());

        // media
        metadataBeans.put("com.selmevia.insight.core.domain.LunaMedia_Metadata", lunaMediaMetadata());
        // LunaMedia, SharedLunaMedia and MediaGroup all refer to the single
        // mediaGroupMediaMapMetadata bean.
        metadataBeans.put("com.selmevia.insight.core.domain.SharedLunaMedia_Metadata", sharedLunaMediaMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.ExternalMedia_Metadata", externalMediaMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.MediaGroup_Metadata", mediaGroupsMetadata());

        //application configurations
        metadataBeans.put("com.selmevia.insight.core.domain.ApplicationConfiguration_Metadata",
                applicationConfigurationMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.IpRange_Metadata", ipRangeMetadata());

        //Tiny URL
        metadataBeans.put("com.selmevia.insight.core.domain.TinyUrl_Metadata", tinyUrlMetadata());

        //presentation
        metadataBeans.put("com.selmevia.insight.core.domain.Presentation_Metadata", presentationsMetadata());

        //media collection
        metadataBeans.put("com.selmevia.insight.core.domain.SharedMediaCollection_Metadata",
                sharedMediaCollectionMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.MediaCollection_Metadata", mediaCollectionMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.ExtendedCollectionProperties_Metadata",
                extendedCollectionPropertiesMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.SharedExtendedCollectionProperties_Metadata",
                sharedExtendedCollectionPropertiesMetadata());

        //annotations (and related)
        metadataBeans.put("com.selmevia.insight.core.domain.Annotation_Metadata", annotationsMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.AnnotationHistory_Metadata", annotationHistoryMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.SlideImage_Metadata", slideImagesMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.SlideVideo_Metadata", slideVideosMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.Slide_Metadata", slidesMetadata());

        //media fields (and related)
        metadataBeans.put("com.selmevia.insight.core.domain.Folder_Metadata", foldersMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.MediaField_Metadata", mediaFieldMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.SharedMediaField_Metadata", sharedMediaFieldMetadata());
        metadataBeans.put("com.selmevia.insight.core.domain.MediaFieldRelation_Metadata",
                mediaFieldRelationsMetadata());

        //manifest
        metadataBeans.put("com.selmevia.insight.core.domain.MediaManifest_Metadata", mediaManifestMetadata());

        //categories
        metadataBeans.put("com.selmevia.insight.core.domain.Category_Metadata", categoriesMetadata());

        // The map is set only after all entries are in. The other DAOs obtain metadata through
        // jdbcBaseDao().getMetadataBeans(), so a new domain type must be registered here to reach
        // them.
        jdbcBaseDao.setMetadataBeans(metadataBeans);
        return jdbcBaseDao;
    }

    // The search tokens are plain one-character strings without escaping, while the delimiters are
    // written as regular expressions; the metadata comes from the jdbcBaseDao singleton.
    @Bean
    public LuceneBaseDao luceneBaseDao() {
        LuceneBaseDao dao = new LuceneBaseDao();
        dao.setSimpleSearchTokens(List.of("-", ".", ",", ";", ":"));
        // In the first pattern an optional whitespace character, a semicolon and at least one
        // whitespace character must all appear, so "a; b" contains a match but "a;b" does not. The
        // bracket and pipe entries are escaped literals, and "]#" matches those two characters
        // together.
        dao.setFacetValueDelimiter(List.of("\\s?;\\s+", "\\[", "\\]", "\\|", "]#", "\\s?:\\s+"));

        // This does not build a second JdbcBaseDao; the configuration proxy returns the existing
        // bean.
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());

        return dao;
    }

    // Three LegacyMediaDao beans are configured identically and differ only in bean name; the
    // facades pick them by parameter name and store them under the keys legacy, lunaLibrary and
    // distribution.
    @Bean
    public LegacyMediaDao legacyMediaDao() {
        LegacyMediaDao dao = new LegacyMediaDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        dao.setSolrMediaDAO(solrMediaDAO);
        return dao;
    }

    // Same setup as legacyMediaDao; it appears in the facades under the key lunaLibrary.
    @Bean
    public LegacyMediaDao libraryMediaDao() {
        LegacyMediaDao dao = new LegacyMediaDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        dao.setSolrMediaDAO(solrMediaDAO);
        return dao;
    }

    // Same setup again; it appears under the key distribution.
    @Bean
    public LegacyMediaDao distributionMediaDao() {
        LegacyMediaDao dao = new LegacyMediaDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        dao.setSolrMediaDAO(solrMediaDAO);
        return dao;
    }

    // Spring calls initialize only after this method returns, so both setters have run before it
    // and initialize can rely on the metadata and solrMediaDAO being present.
    @Bean(initMethod = "initialize")
    public LegacyMediaFieldDao legacyMediaFieldDao() {
        LegacyMediaFieldDao dao = new LegacyMediaFieldDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        dao.setSolrMediaDAO(solrMediaDAO);
        return dao;
    }

    // Only two field DAO beans exist, so both facades point their lunaLibrary entry at
    // legacyMediaFieldDao rather than at a dedicated library bean.
    @Bean(initMethod = "initialize")
    public LegacyMediaFieldDao distributionMediaFieldDao() {
        LegacyMediaFieldDao dao = new LegacyMediaFieldDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        dao.setSolrMediaDAO(solrMediaDAO);
        return dao;
    }

    // Three parameters share the type LegacyMediaDao and two share LegacyMediaFieldDao, so each
    // one is resolved by matching its parameter name to a bean name, just as in insight.
    // initialize runs after both maps have been set.
    @Bean(initMethod = "initialize")
    public StandardInsight insightBase(LegacyMediaDao legacyMediaDao, LegacyMediaDao libraryMediaDao,
            LegacyMediaDao distributionMediaDao, LegacyMediaFieldDao legacyMediaFieldDao,
            LegacyMediaFieldDao distributionMediaFieldDao, AuthenticationDao authenticationDao,
            @Lazy LibraryHttpDao libraryHttpDao, SolrServerAnnotationDAO solrAnnotationDao)
    {
        StandardInsight insightBase = new StandardInsight();
        // The shared DAOs go in first; the maps that follow are the only wiring specific to this
        // facade.
        setDaos(insightBase, authenticationDao, libraryHttpDao, solrAnnotationDao);
        // LinkedHashMap keeps insertion order, so code that iterates this map sees legacy,
        // lunaLibrary and distribution in that order; a HashMap would not guarantee it.
        LinkedHashMap<String, MediaDao> mediaDao = new LinkedHashMap<>();
        mediaDao.put("legacy", legacyMediaDao);
        mediaDao.put("lunaLibrary", libraryMediaDao);
        mediaDao.put("distribution", distributionMediaDao);
        insightBase.setMediaDao(mediaDao);
        LinkedHashMap<String, MediaFieldDao> mediaFieldDao = new LinkedHashMap<>();
        mediaFieldDao.put("legacy", legacyMediaFieldDao);
        // This is the same instance stored under legacy, so the two keys share one field DAO and
        // its state.
        mediaFieldDao.put("lunaLibrary", legacyMediaFieldDao);
        mediaFieldDao.put("distribution", distributionMediaFieldDao);
        insightBase.setMediaFieldDao(mediaFieldDao);
        return insightBase;
    }

    // The first parameter is declared as Object, and several beans share the other parameter
    // types. Spring can therefore pick each argument only by matching the parameter name to a bean
    // name. Renaming a parameter changes or breaks the wiring, and the build must keep parameter
    // names.
    // @Primary makes this bean win when more than one insight bean matches an injection point by
    // type.
    @Bean(initMethod = "initialize")
    @Primary
    public StandardInsightViewer insight(Object solrLunaMediaDAO, LegacyMediaDao legacyMediaDao,
            LegacyMediaDao libraryMediaDao, LegacyMediaDao distributionMediaDao,
            LegacyMediaFieldDao legacyMediaFieldDao, LegacyMediaFieldDao distributionMediaFieldDao,
            AuthenticationDao authenticationDao, @Lazy LibraryHttpDao libraryHttpDao,
            SolrServerAnnotationDAO solrAnnotationDao)
    {
        // Wired like insightBase, but it also takes the LunaMediaDAO from its first parameter and
        // is the bean marked @Primary.
        StandardInsightViewer insight = new StandardInsightViewer();
        setDaos(insight, authenticationDao, libraryHttpDao, solrAnnotationDao);
        // This replaces the value setDaos set from the solrLunaMediaDAO field with the bean
        // injected by name. The cast throws ClassCastException at startup if that bean is not a
        // LunaMediaDAO.
        insight.setLunaMediaDAO((LunaMediaDAO) solrLunaMediaDAO);
        LinkedHashMap<String, MediaDao> mediaDao = new LinkedHashMap<>();
        mediaDao.put("legacy", legacyMediaDao);
        mediaDao.put("lunaLibrary", libraryMediaDao);
        mediaDao.put("distribution", distributionMediaDao);
        insight.setMediaDao(mediaDao);
        LinkedHashMap<String, MediaFieldDao> mediaFieldDao = new LinkedHashMap<>();
        mediaFieldDao.put("legacy", legacyMediaFieldDao);
        // As in insightBase, lunaLibrary shares legacyMediaFieldDao with legacy.
        mediaFieldDao.put("lunaLibrary", legacyMediaFieldDao);
        mediaFieldDao.put("distribution", distributionMediaFieldDao);
        insight.setMediaFieldDao(mediaFieldDao);
        return insight;
    }

    /**
     * Hands a facade the DAOs it has setters for. The maintainable list comes first: each setter
     * registers its DAO there. libraryHttpDao comes as a lazy proxy: its HTTP client is built from
     * WebConfig's converters, and WebConfig itself needs insightBase.
     */
    private void setDaos(StandardInsight insight, AuthenticationDao authenticationDao,
            LibraryHttpDao libraryHttpDao, SolrServerAnnotationDAO solrAnnotationDao) {
        // Each call creates a new list, so insightBase and insight never share one list of
        // maintainable objects.
        insight.setMaintainableObjects(new ArrayList<>());
        insight.setLunaMediaDAO(solrLunaMediaDAO);
        // Each no-argument call from here on goes through the configuration proxy. Both facades
        // therefore receive the same DAO instances, and each DAO's initialize runs only once for
        // the singleton.
        insight.setMediaFieldRelationDao(mediaFieldRelationDao());
        insight.setMediaSearchDao(mediaSearchDao);
        insight.setFacetsDao(facetsDao());
        insight.setMediaCollectionDao(mediaCollectionDao());
        insight.setAuthenticationDao(authenticationDao);
        insight.setMediaGroupsDao(mediaGroupsDao());
        insight.setFoldersDao(foldersDao());
        insight.setPresentationDao(presentationDao());
        insight.setAnnotationDao(annotationDao());
        insight.setTinyUrlDao(tinyUrlDao());
        insight.setManifestDao(manifestDao());
        insight.setLegacyAnnotationDao(legacyAnnotationDao());
        insight.setSendEmailDao(sendEmailDao());
        // Even though an argument is passed, the proxy returns the container's existing
        // contentDistributionDao bean instead of building a second one.
        insight.setContentDistributionDao(contentDistributionDao(luceneConnectorFactory()));
        insight.setApplicationConfigurationDao(applicationConfigurationDao());
        insight.setAnalyticsDao(analyticsDao());
        insight.setResumptionTokenDao(resumptionTokenDao());
        insight.setUserActivityDao(userActivityDao());
        insight.setFailedLoginAttemptDao(failedLoginAttemptDao());
        insight.setLibraryHttpDao(libraryHttpDao);
        insight.setCategoriesDao(categoriesDao());
        insight.setSolrAnnotationDao(solrAnnotationDao);
        // The distribution credentials are copied into each facade as plain strings read from the
        // properties.
        insight.setContentDistributionLogin(contentDistributionLogin);
        insight.setContentDistributionPassword(contentDistributionPassword);
    }

    // Takes only the shared metadata; initialize runs after it is set.
    @Bean(initMethod = "initialize")
    public JdbcCollectionDao mediaCollectionDao() {
        JdbcCollectionDao dao = new JdbcCollectionDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // The cache size must be set before Spring calls initialize after this method returns.
    @Bean(initMethod = "initialize")
    public JdbcMediaGroupsDao mediaGroupsDao() {
        JdbcMediaGroupsDao dao = new JdbcMediaGroupsDao();
        dao.setMediaGroupsCacheMaxSize(mediaGroupsCacheMaxSize);

        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());

        return dao;
    }

    // Unlike most JDBC DAOs here, this bean declares no initMethod, so nothing is called on it
    // after construction.
    @Bean
    public JdbcFoldersDao foldersDao() {
        JdbcFoldersDao dao = new JdbcFoldersDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    @Bean(initMethod = "initialize")
    public JdbcApplicationConfigurationDao applicationConfigurationDao() {
        JdbcApplicationConfigurationDao dao = new JdbcApplicationConfigurationDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // Uses no JDBC metadata. It combines the Solr media DAO and the Lucene connector factory with
    // the delimiter list and the facet settings read from properties, and declares no initMethod.
    @Bean
    public LuceneFacetsDao facetsDao() {
        LuceneFacetsDao dao = new LuceneFacetsDao();
        dao.setSolrLunaMediaDAO(solrLunaMediaDAO);
        // The proxy returns the single factory bean, the same one contentDistributionDao receives.
        dao.setLuceneConnectorFactory(luceneConnectorFactory());
        dao.setMaximumNumberOfPickListValues(maximumNumberOfPickListValues);
        dao.setMaximumNumberOfValuesPerGivenField(maximumNumberOfValuesPerGivenField);
        // These are the same six patterns as in luceneBaseDao, but written as a separate literal,
        // so an edit has to be made in both places.
        dao.setFacetValueDelimiter(List.of("\\s?;\\s+", "\\[", "\\]", "\\|", "]#", "\\s?:\\s+"));
        dao.setInitalizationDelay(initalizationDelay);
        dao.setInitializationFacetCountDelay(initializationFacetCountDelay);
        dao.setInitializationFacetCountBeforeDelay(initializationFacetCountBeforeDelay);
        dao.setLoggingInterval(loggingInterval);
        dao.setFacetLimit(facetLimit);
        dao.setFacetMinCount(facetMinCount);
        return dao;
    }

    // Every value is copied straight from the properties; user, password and cc default to empty
    // strings, and host, sender address and template directory are required keys.
    @Bean
    public JavaxSendEmailDao sendEmailDao() {
        JavaxSendEmailDao dao = new JavaxSendEmailDao();
        dao.setSmtpHost(smtpHost);
        dao.setSmtpPort(smtpPort);
        dao.setSmtpUser(smtpUser);
        dao.setSmtpPassword(smtpPassword);
        dao.setEmailFromAddress(emailFromAddress);
        dao.setEmailTemplateDir(emailTemplateDir);
        dao.setCcOnRegistration(ccOnRegistration);
        dao.setEnableTsl(enableTsl);
        dao.setSslPort(sslPort);
        return dao;
    }

    // The factory comes from the container as a method parameter; setDaos calls this method with
    // luceneConnectorFactory(), which resolves to the same bean.
    @Bean
    public JdbcContentDistributionDao contentDistributionDao(LuceneConnectorFactory luceneConnectorFactory) {
        JdbcContentDistributionDao dao = new JdbcContentDistributionDao();
        dao.setContentDistributionDirectoy(contentDistributionDirectory);
        dao.setUseCompression(useCompression);
        dao.setMediaSearchDao(mediaSearchDao);
        dao.setLuceneConnectorFactory(luceneConnectorFactory);
        dao.setMediaSearchIndexDirectory(mediaSearchIndexDirectory);

        // The metadata is read from the jdbcBaseDao singleton like everywhere else; the other five
        // settings come from the properties and the autowired search DAO.
        dao.setMetadataBeans(jdbcBaseDao().getMetadataBeans());
        return dao;
    }

    // Metadata only; initialize runs afterwards.
    @Bean(initMethod = "initialize")
    public JdbcPresentationDao presentationDao() {
        JdbcPresentationDao dao = new JdbcPresentationDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // Metadata only; initialize runs afterwards.
    @Bean(initMethod = "initialize")
    public JdbcAnnotationDao annotationDao() {
        JdbcAnnotationDao dao = new JdbcAnnotationDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // Receives no settings and no metadata; the only setup Spring performs is the initialize call.
    @Bean(initMethod = "initialize")
    public LegacyAnnotationDao legacyAnnotationDao() {
        return new LegacyAnnotationDao();
    }

    @Bean(initMethod = "initialize")
    public JdbcMediaFieldRelationDao mediaFieldRelationDao() {
        JdbcMediaFieldRelationDao dao = new JdbcMediaFieldRelationDao();
        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // Apart from sitemapProviders, every value here is a fixed literal rather than a property, so
    // changing one means editing this method. Priorities, value amounts and frequencies are passed
    // as strings, not numbers.
    @Bean
    public LuceneAnalyticsGeneratorDao analyticsDao() {
        LuceneAnalyticsGeneratorDao dao = new LuceneAnalyticsGeneratorDao();
        dao.setIndividualResultsThreshold(100);
        // The per-file URL count limit is fixed in code, next to the threshold of 100 above.
        dao.setSiteMapFileUrlCountThreshold(50000);
        dao.setXmlHeaderVersion("1.0");
        dao.setXmlHeaderEncoding("UTF-8");
        dao.setBasePagePriority("0.5");
        dao.setBasePageFrequency("weekly");
        dao.setDetailPagePriority("0.9");
        dao.setDetailPageFrequency("monthly");
        dao.setPresentationPriority("0.8");
        dao.setGroupPriority("0.8");
        dao.setFilterTopValuesPagePriority("0.7");
        dao.setFilterTopValuesPageFrequency("monthly");
        dao.setFilterComboValuesPagePriority("0.7");
        dao.setFilterComboValuesPageFrequency("monthly");
        dao.setFilterBelowValuesPagePriority("0.6");
        dao.setFilterBelowValuesPageFrequency("monthly");
        dao.setFilterTopValueAmount("100");
        dao.setFilterComboValueAmount("100");
        dao.setSiteMapDirectory("sitemap");
        // Domain, app name and context name are fixed here too, so a different host or context
        // requires a code change rather than a property change.
        dao.setDomainName("http://localhost:8181");
        dao.setAppName("servlet");
        dao.setContextName("luna");

        // This is the one property-driven value; it is the array built from the comma-separated
        // setting.
        dao.setSitemapProviders(sitemapProviders);

        return dao;
    }

    // Has no cache-size key of its own.
    @Bean(initMethod = "initialize")
    public JdbcTinyUrlDao tinyUrlDao() {
        JdbcTinyUrlDao dao = new JdbcTinyUrlDao();
        dao.setMaximumTinyUrlCache(maximumManifestCache); // Reuses the manifest cache size.

        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());

        return dao;
    }

    // Uses no metadata; only the cache bound and page size from properties are set before
    // initialize.
    @Bean(initMethod = "initialize")
    public SimplecacheResumptionTokenDao resumptionTokenDao() {
        SimplecacheResumptionTokenDao dao = new SimplecacheResumptionTokenDao();
        dao.setMaximumResumptionTokenCache(maximumResumptionTokenCache);
        dao.setResultPageSize(resultPageSize);
        return dao;
    }

    // Uses no metadata; only its cache bound is set before initialize.
    @Bean(initMethod = "initialize")
    public SimplecacheUserActivityDao userActivityDao() {
        SimplecacheUserActivityDao dao = new SimplecacheUserActivityDao();
        dao.setMaximumUserActivityCache(maximumUserActivityCache);
        return dao;
    }

    // Uses no metadata; only its cache bound is set before initialize.
    @Bean(initMethod = "initialize")
    public SimplecacheFailedLoginAttemptDao failedLoginAttemptDao() {
        SimplecacheFailedLoginAttemptDao dao = new SimplecacheFailedLoginAttemptDao();
        dao.setMaximumFailedLoginAttemptCache(maximumFailedLoginAttemptCache);
        return dao;
    }

    // The cache size is the same value tinyUrlDao uses; metadata comes from the shared map.
    @Bean(initMethod = "initialize")
    public JdbcMediaManifestDao manifestDao() {
        JdbcMediaManifestDao dao = new JdbcMediaManifestDao();
        dao.setMaximumManifestCache(maximumManifestCache);

        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());
        return dao;
    }

    // The cache size is set from categoryCacheMaxSize before the metadata.
    @Bean(initMethod = "initialize")
    public JdbcCategoriesDao categoriesDao() {
        JdbcCategoriesDao dao = new JdbcCategoriesDao();
        dao.setCategoryCacheMaxSize(categoryCacheMaxSize);

        JdbcBaseDao baseDao = jdbcBaseDao();
        dao.setMetadataBeans(baseDao.getMetadataBeans());

        return dao;
    }

    // Describes the USERS table plus one child map table; List.of yields an immutable list, so any
    // code that tries to add to it throws UnsupportedOperationException.
    @Bean
    public ObjectDbAccessMetadata usersMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("USERS");
        ret.setMapMetadataBeans(List.of(userDefaultCollectionMapMetadata()));
        return ret;
    }

    // This is a separate bean whose content matches usersMetadata exactly: the same table and the
    // same map bean.
    @Bean
    public ObjectDbAccessMetadata domainUsersMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("USERS");
        ret.setMapMetadataBeans(List.of(userDefaultCollectionMapMetadata()));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata credentialsMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("CREDENTIALS");
        ret.setMapMetadataBeans(List.of(credentialCollectionMapMetadata()));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata lunaMediaMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("LUNAMEDIA");
        ret.setMapMetadataBeans(List.of(mediaGroupMediaMapMetadata()));
        return ret;
    }

    // Same table pattern and map bean as lunaMediaMetadata, plus a list of fifteen names excluded
    // for SHAREDLUNAMEDIA.
    @Bean
    public ObjectDbAccessMetadata sharedLunaMediaMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SHAREDLUNAMEDIA");
        ret.setMapMetadataBeans(List.of(mediaGroupMediaMapMetadata()));
        ret.setExcludeColumnNames(List.of("largestUrlAvailable", "objectId", "mediaId", "uniqueCollectionId",
                "collection", "identity", "description", "displayName", "type", "image", "video", "audio", "recache",
                "status", "indexInitiated"));
        return ret;
    }

    // Uses mediaId as its id column instead of the default, has no child map table, and excludes
    // eighteen names.
    @Bean
    public ObjectDbAccessMetadata externalMediaMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("EXTERNALMEDIA");
        ret.setIdColumnName("mediaId");
        ret.setExcludeColumnNames(List.of("displayName", "largestUrl", "largestUrlAvailable", "image", "video", "audio",
                "misc", "book", "pdf", "sourceMediaGroupId", "maxHeight", "maxWidth", "maxLevel", "urlSource",
                "recache", "status", "indexInitiated", "uri"));
        return ret;
    }

    // Excludes only username and shares the media-group map bean with both media metadata beans.
    @Bean
    public ObjectDbAccessMetadata mediaGroupsMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("MEDIAGROUPS");
        ret.setExcludeColumnNames(List.of("username"));
        ret.setMapMetadataBeans(List.of(mediaGroupMediaMapMetadata()));
        return ret;
    }

    // Only a table name is set, so the id column, exclusions and map tables stay at the
    // ObjectDbAccessMetadata defaults.
    @Bean
    public ObjectDbAccessMetadata applicationConfigurationMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("APPLICATIONCONFIGURATION");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata ipRangeMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("IPRANGES");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata tinyUrlMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("TINYURLS");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata presentationsMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("PRESENTATIONS");
        ret.setExcludeColumnNames(List.of("username"));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata sharedMediaFieldMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SHAREDMEDIAFIELDS");
        ret.setExcludeColumnNames(List.of("type"));
        return ret;
    }

    // The exclude list is the one in mediaCollectionMetadata plus "shared".
    @Bean
    public ObjectDbAccessMetadata sharedMediaCollectionMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SHAREDMEDIACOLLECTIONS");
        ret.setExcludeColumnNames(List.of("mediaFields", "w4MediaFields", "previewMediaFields",
                "summaryDescriptionMediaFields", "extendedCollectionProperties", "totalMediaCount", "shared"));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata mediaCollectionMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("MEDIACOLLECTIONS");
        ret.setExcludeColumnNames(List.of("mediaFields", "w4MediaFields", "previewMediaFields",
                "summaryDescriptionMediaFields", "extendedCollectionProperties", "totalMediaCount"));
        return ret;
    }

    // Uses collectionId as the id column and excludes useAsDefault.
    @Bean
    public ObjectDbAccessMetadata extendedCollectionPropertiesMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("EXTENDEDCOLLECTIONPROPERTIES");
        ret.setIdColumnName("collectionId");
        ret.setExcludeColumnNames(List.of("useAsDefault"));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata sharedExtendedCollectionPropertiesMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        // Same settings as the extended properties above, but the table name is shortened to
        // SHAREDEXTENDEDCOLLECTIONPROPS.
        ret.setTableName("SHAREDEXTENDEDCOLLECTIONPROPS");
        ret.setIdColumnName("collectionId");
        ret.setExcludeColumnNames(List.of("useAsDefault"));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata annotationsMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("ANNOTATIONS");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata annotationHistoryMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("ANNOTATIONHISTORY");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata slideImagesMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SLIDEIMAGES");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata slideVideosMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SLIDEVIDEOS");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata slidesMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("SLIDES");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata foldersMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("FOLDERS");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata mediaFieldMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("MEDIAFIELDS");
        // Four names are excluded from MEDIAFIELDS; the shared variant above excludes only type.
        ret.setExcludeColumnNames(List.of("fieldGrp", "fieldGrpString", "defaultFldGrp", "expandableString"));
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata mediaFieldRelationsMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("MEDIAFIELDRELATIONS");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata mediaManifestMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("MEDIAMANIFEST");
        return ret;
    }

    @Bean
    public ObjectDbAccessMetadata categoriesMetadata() {
        ObjectDbAccessMetadata ret = new ObjectDbAccessMetadata();
        ret.setTableName("CATEGORIES");
        // CATEGORIES is one of the four object tables with a child map table; the others are
        // USERS, CREDENTIALS and the media-related tables.
        ret.setMapMetadataBeans(List.of(categoryCollectionMapMetadata()));
        return ret;
    }

    // Describes a child table keyed by userId. Map.of is immutable, throws
    // IllegalArgumentException at startup on a duplicate key, and has no defined iteration order.
    @Bean
    public MapDbAccessMetadata userDefaultCollectionMapMetadata() {
        MapDbAccessMetadata ret = new MapDbAccessMetadata();
        ret.setTableName("USERDEFAULTCOLLECTIONMAP");
        ret.setIdColumnName("userId");
        ret.setDataArrayNames(Map.of("defaultCollectionIds", "collectionId"));
        return ret;
    }

    @Bean
    public MapDbAccessMetadata credentialCollectionMapMetadata() {
        MapDbAccessMetadata ret = new MapDbAccessMetadata();
        ret.setTableName("CREDENTIALCOLLECTIONMAP");
        ret.setIdColumnName("credentialId");
        // There are four pairs; each pairs a plural name with a singular one, such as
        // maxResolutions with maxResolution, except annotationEnabled, which maps to itself.
        ret.setDataArrayNames(Map.of("authorizedCollectionIds", "collectionId", "maxResolutions", "maxResolution",
                "maxExportResolutions", "maxExportResolution", "annotationEnabled", "annotationEnabled"));
        return ret;
    }

    @Bean
    public MapDbAccessMetadata mediaGroupMediaMapMetadata() {
        MapDbAccessMetadata ret = new MapDbAccessMetadata();
        ret.setTableName("MEDIAGROUPMEDIAMAP");
        ret.setIdColumnName("mediaGroupId");
        // There are two pairs, mediaIds with mediaId and mediaSequences with mediaSequence, in the
        // MEDIAGROUPMEDIAMAP table keyed by mediaGroupId.
        ret.setDataArrayNames(Map.of("mediaIds", "mediaId", "mediaSequences", "mediaSequence"));
        return ret;
    }

    @Bean
    public MapDbAccessMetadata categoryCollectionMapMetadata() {
        MapDbAccessMetadata ret = new MapDbAccessMetadata();
        ret.setTableName("CATEGORYCOLLECTIONMAP");
        ret.setIdColumnName("categoryId");
        // This has the same shape as the media-group map: the ids and the sequences of collections
        // under categoryId.
        ret.setDataArrayNames(Map.of("collectionIds", "collectionId", "collectionSequences", "collectionSequence"));
        return ret;
    }

    // The single factory shared by facetsDao and contentDistributionDao. Each directory setter is
    // skipped only when its field is null; with the empty @Value defaults a missing key arrives as
    // an empty string instead.
    @Bean(name = "luceneConnectorFactory")
    public LuceneConnectorFactory luceneConnectorFactory() {
        LuceneConnectorFactory luceneConnectorFactory = new LuceneConnectorFactory();

        if (indexPhysicalDirectory != null) {
            luceneConnectorFactory.setIndexPhysicalDirectory(indexPhysicalDirectory);
        }

        if (publicIndexPhysicalDirectory != null) {
            luceneConnectorFactory.setPublicIndexPhysicalDirectory(publicIndexPhysicalDirectory);
        }

        if (facetCacheDirectory != null) {
            luceneConnectorFactory.setFacetCacheDirectory(facetCacheDirectory);
        }

        return luceneConnectorFactory;
    }

}
