/*
 * Builds the Solr client beans for a Spring context from luna.properties. One credentials provider
 * and one request config feed a single HTTP client that adds preemptive basic auth. Every
 * HttpSolrServer and the load-balanced server share that client and one XML response parser. Two
 * PublisherSolrServerAdapter beans sit on top: one for the general index, which both media DAOs
 * use, and one for annotations, which also takes the indexing server, the load-balanced search
 * server and a URL list. Several beans share the types HttpSolrServer and
 * PublisherSolrServerAdapter, so the injection parameter names must match the bean method names to
 * select the intended one.
 */
package com.selmevia.insight.web.config;

import com.selmevia.insight.core.dao.lucene.SolrLunaMediaDAO;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.http.PreemptiveAuthInterceptor;
import com.selmevia.publisher.common.solr.PublisherSolrServerAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.impl.LBHttpSolrServer;
import org.apache.solr.client.solrj.impl.XMLResponseParser;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:luna.properties")
public class SolrConfig {

    /**
     * Runs once after the fields are injected and only prints to standard output, which shows at
     * startup that this configuration was loaded.
     */
    @PostConstruct
    public void init(){
        System.out.println(">>> SolrConfig initialized");
    }

    /**
     * The same username and password go into the HTTP client's credentials and into both adapters.
     */
    @Value("${solr.username}")
    private String solrUsername;

    @Value("${solr.password}")
    private String solrPassword;

    @Value("${commonsHttpSolrServer.serverUrl.1}")
    private String commonsSolrUrl;

    @Value("${annotationCommonsHttpSolrServer.serverUrl.1}")
    private String annotationCommonsSolrUrl;

    @Value("${annotationIndexingHttpSolrServer.serverUrl.1}")
    private String annotationIndexingSolrUrl;

    /**
     * Only the first URL of each five-slot list has a non-empty default, the local annotation
     * core; slots 2 to 5 default to empty and are dropped later by the blank checks.
     */
    @Value("${annoLBSearchHttpSolrServer.solrServerUrls.1:http://localhost:8181/las/solr4/annotation}")
    private String annoLBSearchUrl1;

    @Value("${annoLBSearchHttpSolrServer.solrServerUrls.2:}")
    private String annoLBSearchUrl2;

    @Value("${annoLBSearchHttpSolrServer.solrServerUrls.3:}")
    private String annoLBSearchUrl3;

    @Value("${annoLBSearchHttpSolrServer.solrServerUrls.4:}")
    private String annoLBSearchUrl4;

    @Value("${annoLBSearchHttpSolrServer.solrServerUrls.5:}")
    private String annoLBSearchUrl5;


    @Value("${annotationSolrServerAdapter.loginUrl}")
    private String annotationLoginUrl;

    @Value("${annotationSolrServerAdapter.commitWithinMilli}")
    private int commitWithinMilli;

    @Value("${annotationSolrServerAdapter.retry}")
    private int retry;

    @Value("${annotationSolrServerAdapter.solrServerUrls.1:http://localhost:8181/las/solr4/annotation}")
    private String annotationSolrServerUrl1;

    @Value("${annotationSolrServerAdapter.solrServerUrls.2:}")
    private String annotationSolrServerUrl2;

    @Value("${annotationSolrServerAdapter.solrServerUrls.3:}")
    private String annotationSolrServerUrl3;

    @Value("${annotationSolrServerAdapter.solrServerUrls.4:}")
    private String annotationSolrServerUrl4;

    @Value("${annotationSolrServerAdapter.solrServerUrls.5:}")
    private String annotationSolrServerUrl5;


    @Value("${solrServerAdapter.loginUrl:http://localhost:8181/las/login.htm}")
    private String solrLoginUrl;

    /**
     * A single comma-separated string of host and path pairs without a scheme, handed to the
     * adapter unchanged.
     */
    @Value("${solrServerAdapter.shards:localhost:8181/las/solr4/private,localhost:8181/las/solr4/public}")
    private String solrShards;


    @Bean
    public XMLResponseParser solrXmlResponseParser() {
        return new XMLResponseParser();
    }

    @Bean
    public UsernamePasswordCredentials solrCredentials() {
        return new UsernamePasswordCredentials(solrUsername, solrPassword);
    }

    @Bean
    public BasicCredentialsProvider credentialProvider(UsernamePasswordCredentials solrCredentials) {
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // AuthScope.ANY offers these credentials to any host, port and realm, so every Solr URL in
        // this class authenticates as the same user.
        credentialsProvider.setCredentials(AuthScope.ANY, solrCredentials);
        return credentialsProvider;
    }

    @Bean
    public RequestConfig requestConfig() {
        // Both limits are 300000 ms, which is 5 minutes. A slow query or an unreachable host can
        // therefore block a caller for that long before it fails.
        return RequestConfig.custom()
            .setSocketTimeout(300000)
            .setConnectTimeout(300000)
            .build();
    }

    @Bean
    public CloseableHttpClient preemptBasicAuthHttpClient(BasicCredentialsProvider credentialProvider, RequestConfig requestConfig) {
        // Every Solr server bean receives this one client and shares its connections.
        // addInterceptorFirst puts the preemptive auth interceptor ahead of other request
        // interceptors. setConnectionManagerShared(false) makes closing the client also close its
        // connection manager.
        return HttpClientBuilder.create()
            .setDefaultRequestConfig(requestConfig)
            .setDefaultCredentialsProvider(credentialProvider)
            .setConnectionManagerShared(false)
            .addInterceptorFirst(new PreemptiveAuthInterceptor())
            .build();
    }

    /**
     * This server is the one injected into the general solrServerAdapter.
     */
    @Bean
    public HttpSolrServer commonsHttpSolrServer(CloseableHttpClient preemptBasicAuthHttpClient,
                                                XMLResponseParser solrXmlResponseParser) {
        return new HttpSolrServer(commonsSolrUrl, preemptBasicAuthHttpClient, solrXmlResponseParser );
    }

    @Bean
    public HttpSolrServer annotationCommonsHttpSolrServer(CloseableHttpClient preemptBasicAuthHttpClient,
                                                          XMLResponseParser solrXmlResponseParser) {
        return new HttpSolrServer(annotationCommonsSolrUrl, preemptBasicAuthHttpClient, solrXmlResponseParser );
    }

    /**
     * This server is kept apart from the annotation commons server and is passed to the annotation
     * adapter as its indexing server.
     */
    @Bean
    public HttpSolrServer annotationIndexingHttpSolrServer(CloseableHttpClient preemptBasicAuthHttpClient,
                                                           XMLResponseParser solrXmlResponseParser) {
        return new HttpSolrServer(annotationIndexingSolrUrl, preemptBasicAuthHttpClient, solrXmlResponseParser );
    }

    @Bean
    public LBHttpSolrServer annoLBSearchHttpSolrServer(CloseableHttpClient preemptBasicAuthHttpClient,
                                                       XMLResponseParser solrXmlResponseParser) throws Exception {
        // Adds the configured search URLs in slot order and skips any that are null or blank. For
        // example, with slot 1 at its default and slots 2 to 5 empty, the load balancer gets a
        // one-element array.
        List<String> urls = new ArrayList<>();
        if (annoLBSearchUrl1 != null && !annoLBSearchUrl1.isBlank()) urls.add(annoLBSearchUrl1);
        if (annoLBSearchUrl2 != null && !annoLBSearchUrl2.isBlank()) urls.add(annoLBSearchUrl2);
        if (annoLBSearchUrl3 != null && !annoLBSearchUrl3.isBlank()) urls.add(annoLBSearchUrl3);
        if (annoLBSearchUrl4 != null && !annoLBSearchUrl4.isBlank()) urls.add(annoLBSearchUrl4);
        if (annoLBSearchUrl5 != null && !annoLBSearchUrl5.isBlank()) urls.add(annoLBSearchUrl5);
        return new LBHttpSolrServer(preemptBasicAuthHttpClient, solrXmlResponseParser, urls.toArray(new String[0]));
    }


    /**
     * Spring calls the adapter's init only after this method returns, so every setter it depends
     * on must run here.
     */
    @Bean(initMethod = "init")
    public PublisherSolrServerAdapter solrServerAdapter(HttpSolrServer commonsHttpSolrServer) {
        PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
        adapter.setUsername(solrUsername);
        adapter.setPassword(solrPassword);
        adapter.setCommonsHttpSolrServer(commonsHttpSolrServer);
        adapter.setLoginUrl(solrLoginUrl);
        adapter.setShards(solrShards);
        return adapter;
    }


    /**
     * The parameter name solrServerAdapter picks the general adapter rather than the annotation
     * one. The exact-match flag is read directly from the property with no default.
     */
    @Bean
    public SolrLunaMediaDAO solrLunaMediaDAO(PublisherSolrServerAdapter solrServerAdapter,
                                             @Value("${solrLunaMediaDAO.useStrFieldForExactMatch}") boolean useStrFieldForExactMatch) {
        SolrLunaMediaDAO dao = new SolrLunaMediaDAO();
        dao.setSolrServerAdapter(solrServerAdapter);
        dao.setUseStrFieldForExactMatch(useStrFieldForExactMatch);
        return dao;
    }

    /**
     * This DAO shares the general adapter with solrLunaMediaDAO. Only the facet cache flag differs
     * between them.
     */
    @Bean
    public SolrMediaDAO solrMediaDAO(PublisherSolrServerAdapter solrServerAdapter,
                                     @Value("${solrMediaDAO.facetCacheEnabled}") boolean facetCacheEnabled){
        SolrMediaDAO dao = new SolrMediaDAO();
        dao.setSolrServerAdapter(solrServerAdapter);
        dao.setFacetCacheEnabled(facetCacheEnabled);
        return dao;
    }

    /**
     * This adapter is configured more fully than the general one: it adds indexing and
     * load-balanced search servers, commit-within time, retry count and its own URL list, all
     * before init runs.
     */
    @Bean(initMethod = "init")
    public PublisherSolrServerAdapter annotationSolrServerAdapter(HttpSolrServer annotationCommonsHttpSolrServer,
                                                                  HttpSolrServer annotationIndexingHttpSolrServer,
                                                                  LBHttpSolrServer annoLBSearchHttpSolrServer) {
        PublisherSolrServerAdapter adapter = new PublisherSolrServerAdapter();
        adapter.setUsername(solrUsername);
        adapter.setPassword(solrPassword);
        adapter.setCommonsHttpSolrServer(annotationCommonsHttpSolrServer);
        adapter.setIndexingSolrServer(annotationIndexingHttpSolrServer);
        adapter.setlBSearchSolrServer(annoLBSearchHttpSolrServer);
        adapter.setLoginUrl(annotationLoginUrl);
        adapter.setCommitWithinMilli(commitWithinMilli);
        adapter.setRetry(retry);
        List<String> urls = new ArrayList<>();
        // Same filtering as the load-balanced list. For example, if slots 1 and 3 are set and slot
        // 2 is blank, the result is [url1, url3], with slot order kept.
        if (annotationSolrServerUrl1 != null && !annotationSolrServerUrl1.isBlank()) urls.add(annotationSolrServerUrl1);
        if (annotationSolrServerUrl2 != null && !annotationSolrServerUrl2.isBlank()) urls.add(annotationSolrServerUrl2);
        if (annotationSolrServerUrl3 != null && !annotationSolrServerUrl3.isBlank()) urls.add(annotationSolrServerUrl3);
        if (annotationSolrServerUrl4 != null && !annotationSolrServerUrl4.isBlank()) urls.add(annotationSolrServerUrl4);
        if (annotationSolrServerUrl5 != null && !annotationSolrServerUrl5.isBlank()) urls.add(annotationSolrServerUrl5);
        // toArray(new String[0]) returns a String[] sized to the list, so no empty entries reach
        // the adapter.
        adapter.setSolrServerUrls(urls.toArray(new String[0]));
        return adapter;
    }
}
