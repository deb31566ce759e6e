/*
 * Builds the root Spring context from the imported configuration classes plus component-scanned
 * beans. It also registers a placeholder configurer so ${...} expressions in @Value annotations
 * resolve against the environment's property sources.
 */
package com.selmevia.insight.web.config;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * Root configuration: it imports the other config classes and scans all of
 * com.selmevia.insight.
 */
@Configuration
@Import({
        LunaSecurityConfig.class,
        InsightCoreConfig.class,
        JdbcConfig.class,
        DaoConfig.class,
        SolrConfig.class,
        WebConfig.class
})
@ComponentScan(basePackages = "com.selmevia.insight")
public class AppConfig {

    // Static so this bean factory post-processor can be created before the configuration class
    // itself is instantiated and its placeholders processed.
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertyConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    @PostConstruct
    public void init() {
        System.out.println(">>> AppConfig initialized");
    }
}
