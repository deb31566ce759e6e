/*
 * Loads luna.properties from the classpath before the context refreshes and adds it as the first
 * property source of the environment. Its values therefore take precedence over sources already
 * registered, and they are available to placeholders and conditions evaluated during startup.
 */
package com.selmevia.insight.web.config;

import java.util.Properties;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public class LunaPropertySourceInitializer
        implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext ctx) {
        try {
            Properties props = PropertiesLoaderUtils.loadProperties(
                    new ClassPathResource("luna.properties")
            );

            // Add at highest priority
            ctx.getEnvironment().getPropertySources()
                    .addFirst(new PropertiesPropertySource("lunaProps", props));

            System.out.println(">>> LunaPropertySourceInitializer loaded luna.properties BEFORE context refresh");
            // Prints the raw shib.enabled value, or null when the key is absent, to confirm what
            // the context will see.
            System.out.println(">>> shib.enabled = " + props.getProperty("shib.enabled"));

        } catch (Exception e) {
            // Any failure, including a missing file, aborts context startup with an unchecked
            // exception.
            throw new RuntimeException("Failed to load luna.properties", e);
        }
    }
}
