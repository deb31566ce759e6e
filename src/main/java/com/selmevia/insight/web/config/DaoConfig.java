/*
 * Wires the persistence layer and related services. A Hikari connection pool feeds a Hibernate JPA
 * entity manager factory, and that factory backs the JPA transaction manager used by the scanned
 * repositories. The datasource password may be stored encrypted and is decrypted with the
 * encryptor bean before the pool receives it. Solr DAOs are built from adapter beans supplied by
 * other configuration. An EhCache manager backs Spring caching, and a bounded thread pool is
 * returned as the asynchronous executor.
 */
package com.selmevia.insight.web.config;

import com.selmevia.insight.core.dao.lucene.LuceneMediaSearchDao;
import com.selmevia.insight.core.dao.lucene.SolrLunaMediaDAO;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.iiif.IiifService;
import com.selmevia.insight.web.iiif.cache.CacheableIiifService;
import com.selmevia.insight.web.iiif.cache.CacheableIiifServiceInterface;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.properties.PropertyValueEncryptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableJpaRepositories(basePackages = "com.selmevia.insight.core.repository")
@EnableTransactionManagement
@ComponentScan(basePackages = "com.selmevia.insight.core.dao")
@EnableCaching(proxyTargetClass = true)
@PropertySource("classpath:luna.properties")
public class DaoConfig implements AsyncConfigurer {

    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Falls back to the MySQL dialect when db.dialect is unset; entityManagerFactory reads this
     * field.
     */
    @Value("${db.dialect:org.hibernate.dialect.MySQLDialect}")
    private String dbDialect;

    @Bean
    public StandardPBEStringEncryptor encryptor(@Value("${encryption.password}") String encryptionPassword) {

        StandardPBEStringEncryptor standardEncryptor = new StandardPBEStringEncryptor();
        // Algorithm and password must match those used to produce the ENC(...) values in the
        // properties, or decryption in dataSource throws.
        standardEncryptor.setAlgorithm("PBEWithMD5AndDES");
        standardEncryptor.setPassword(encryptionPassword);
        return standardEncryptor;
    }

    @Bean(name = "dataSource")
    public DataSource dataSource(
            @Value("${datasource.url}") String jdbcUrl,
            @Value("${datasource.username}") String username,
            @Value("${datasource.password}") String password,
            @Value("${datasource.driver}") String driver,
            @Autowired StandardPBEStringEncryptor encryptor
    ) {
        HikariDataSource ds = new HikariDataSource();

        // Basic connection settings
        ds.setDriverClassName(driver);
        ds.setJdbcUrl(jdbcUrl);
        ds.setUsername(username);

        // Plain-text passwords pass through unchanged, so the property may be stored either
        // encrypted or in clear.
        if (PropertyValueEncryptionUtils.isEncryptedValue(password)) {
            String pw = PropertyValueEncryptionUtils.decrypt(password, encryptor);
            ds.setPassword(pw);
        } else {
            ds.setPassword(password);
        }

        // ============================
        // Connection Pool Configuration
        // ============================
        ds.setMaximumPoolSize(30);      // Total connections in pool
        ds.setMinimumIdle(2);           // Always keep a few warm
        // Because the minimum of 2 is below the maximum of 30, connections beyond 2 that sit idle
        // for 300000 ms are retired and the pool shrinks back toward 2.
        ds.setIdleTimeout(300000);      // 5 min idle
        ds.setConnectionTimeout(30000); // 30 seconds to get connection
        // A connection held longer than 20000 ms is only logged as a possible leak; it is not
        // reclaimed.
        ds.setLeakDetectionThreshold(20000);    // 20 sec leak detection

        ds.setConnectionTestQuery("SELECT 1");  // Validate connections

        return ds;
    }
    
    @PostConstruct
    public void init() {
        System.out.println(">>> DaoConfig initialized");
    }

    @Bean
    public LuceneMediaSearchDao mediaSearchDao(PublisherSolrServerAdapter solrServerAdapter, SolrLunaMediaDAO solrLunaMediaDAO, @Value("${mediaSearchDao.maximumSearchResults}") int maximumSearchResults, @Value("${mediaSearchDao.useStrFieldForExactMatch}") boolean useStrField) {

        LuceneMediaSearchDao dao = new LuceneMediaSearchDao();
        dao.setSolrServerAdapter(solrServerAdapter);
        dao.setSolrLunaMediaDAO(solrLunaMediaDAO);
        dao.setMaximumSearchResults(maximumSearchResults);
        // The backslashes in the third entry are Java string escapes, so the value at runtime is
        // ]\|#.
        dao.setValueDelimeter(Arrays.asList(" ; ", "; ", "]\\|#"));
        dao.setUseStrFieldForExactMatch(useStrField);
        return dao;
    }

    // Not a bean: SolrConfig defines solrMediaDAO.
    public SolrMediaDAO solrMediaDAO(PublisherSolrServerAdapter solrServerAdapter, @Value("${solrMediaDAO.facetCacheEnabled}") boolean facetCacheEnabled) {
        // Because no @Bean is present, the @Value annotation on the parameter has no effect when
        // this method is called directly, and the caller must supply the flag.
        SolrMediaDAO dao = new SolrMediaDAO();
        dao.setSolrServerAdapter(solrServerAdapter);
        dao.setFacetCacheEnabled(facetCacheEnabled);
        return dao;
    }

    @Bean
    public SolrServerAnnotationDAO solrAnnotationDao(PublisherSolrServerAdapter annotationSolrServerAdapter) {
        SolrServerAnnotationDAO dao = new SolrServerAnnotationDAO();
        dao.setSolrServerAdapter(annotationSolrServerAdapter);
        return dao;
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {

        LocalContainerEntityManagerFactoryBean emf = new LocalContainerEntityManagerFactoryBean();
        emf.setDataSource(dataSource);
        // Entities are found by scanning this package, so no persistence.xml listing is needed.
        emf.setPackagesToScan("com.selmevia.insight.core.domain");

        HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
        vendorAdapter.setShowSql(false);
        // Schema generation is turned off here and again through hbm2ddl.auto=none, so Hibernate
        // leaves the tables as they are and the schema must already exist.
        vendorAdapter.setGenerateDdl(false);
        vendorAdapter.setDatabasePlatform(dbDialect);

        emf.setJpaVendorAdapter(vendorAdapter);

        Properties jpaProps = new Properties();
        jpaProps.setProperty("hibernate.hbm2ddl.auto", "none");
        emf.setJpaProperties(jpaProps);

        return emf;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory emf) {
        return new JpaTransactionManager(emf);
    }

    @Bean(name = "taskExecutor")
    public Executor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        // Threads beyond the 5 core threads are created only once the 25-slot queue is full. With
        // 10 threads busy and 25 tasks queued, further submissions are rejected.
        executor.setQueueCapacity(25);
        executor.setThreadNamePrefix("taskExecutor-");
        executor.initialize();
        return executor;
    }

    @Override
    public Executor getAsyncExecutor() {
        // Calls through the @Configuration proxy return the singleton taskExecutor bean rather
        // than building a second pool.
        return taskExecutor();
    }

    @Bean
    public EhCacheManagerFactoryBean lunaEhCacheManager() {
        EhCacheManagerFactoryBean bean = new EhCacheManagerFactoryBean();
        bean.setConfigLocation(
                new ClassPathResource("ehcache-luna.xml")
        );

        bean.setCacheManagerName("lunaCacheManager");
        // Shared mode makes the EhCache manager a singleton at the class loader level, so other
        // code asking for the default manager gets this instance.
        bean.setShared(true);
        return bean;
    }

    @Bean
    public EhCacheCacheManager cacheManager() {
        EhCacheCacheManager manager = new EhCacheCacheManager();
        // Going through the configuration proxy means getObject() returns the CacheManager built
        // by the singleton factory bean.
        manager.setCacheManager(lunaEhCacheManager().getObject());
        return manager;
    }

    @Bean
    public CacheableIiifService cacheableIiifService(@Lazy InsightFacade insight) {
        CacheableIiifService service = new CacheableIiifService();
        service.setInsight(insight);
        return service;
    }

    @Bean
    public IiifService iiifService(CacheableIiifServiceInterface cacheableIiifService, @Lazy InsightFacade insight) {
        IiifService service = new IiifService();
        service.setCacheableIiifService(cacheableIiifService);
        service.setInsight(insight);
        return service;
    }

}
