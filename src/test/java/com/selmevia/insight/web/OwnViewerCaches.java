package com.selmevia.insight.web;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

import org.apache.shiro.cache.ehcache.EhCacheManager;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;

/**
 * For a test that starts a second viewer context (other settings or plug-ins) in the same JVM:
 * ehcache allows one cache manager of a name per JVM, and ehcache.xml names Shiro's
 * "shiroCacheManager", which the first viewer context already holds. Call from the test's context
 * initializer: the context's Shiro cache manager gets the same caches under a name of its own.
 */
public final class OwnViewerCaches {

    private OwnViewerCaches() {
    }

    public static void apply(ConfigurableApplicationContext ctx) {
        ctx.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String name) {
                if (bean instanceof EhCacheManager && ((EhCacheManager) bean).getCacheManager() == null) {
                    Configuration config = ConfigurationFactory.parseConfiguration(OwnViewerCaches.class.getResource("/ehcache.xml"));
                    config.setName("shiroCacheManager-" + ctx.getId() + "-" + System.identityHashCode(ctx));
                    CacheManager caches = new CacheManager(config);
                    ((EhCacheManager) bean).setCacheManager(caches);
                    ctx.addApplicationListener(e -> {
                        if (e instanceof ContextClosedEvent) {
                            caches.shutdown();
                        }
                    });
                }
                return bean;
            }
        });
    }
}
