/*
 * Throttles clients by remote address on requests whose path matches one of the configured URL
 * entries. preHandle looks up or creates that address's Guava RateLimiter in a cache built lazily
 * on first use, and asks for a permit without waiting. A refused request gets status 429 and a
 * false return, so the handler is skipped. Both allowed and refused matched requests carry the
 * limit headers. rateLimitPerSecond is read only when a limiter is created, so a change reaches
 * only addresses that get a new limiter.
 */
package com.selmevia.insight.web.servlet;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.util.concurrent.RateLimiter;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class RateLimitingInterceptor implements HandlerInterceptor {

    protected boolean systemIntialized = false;
    protected Log log = LogFactory.getLog(this.getClass());

    protected String[] rateLimitedUrls;
    /**
     * Five permits per second, which is about one every 200 ms for a single address.
     */
    private static final double DEFAULT_RATE_PER_SECOND = 5.0;
    private double rateLimitPerSecond = DEFAULT_RATE_PER_SECOND;
    private boolean enabled = true;
    private boolean recordStats = false;

    /**
     * Volatile so the double-checked null test in getRateLimiter sees a fully built cache from
     * other threads.
     */
    protected volatile Cache<String, RateLimiter> ipRateLimiterCache = null;

    // one rate limiter per client address, dropped 15 minutes after creation
    public synchronized void initializeCache(){
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        // Past 100 addresses the cache evicts entries, and an evicted address gets a fresh limiter
        // with a new permit budget.
        builder.maximumSize(100).expireAfterWrite(15, TimeUnit.MINUTES);
        if(recordStats) {
            builder.recordStats();
        }
        ipRateLimiterCache = builder.build();
    }

    /**
     * Logs only when hits plus misses is a multiple of 100. Without recordStats both counts stay
     * zero, and 0 % 100 == 0, so every call logs.
     */
    public  void printCacheStats(){
        if(ipRateLimiterCache != null){
            CacheStats cs = ipRateLimiterCache.stats();
            if((cs.hitCount() + cs.missCount()) % 100 == 0){
                log.info("IP rate limiter Cache stats: " + cs);
            }
        }
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        String currentUrl = "/";
        if (request.getPathInfo() != null) {
            currentUrl = request.getPathInfo().toString();
        }

        boolean allowRequest = true;
        // Skipped entirely when disabled; otherwise the path info, or "/" when it is absent, is
        // checked against rateLimitedUrls through ParsingUtils.endsWithIgnoreCaseTrim.
        if (enabled && ParsingUtils.endsWithIgnoreCaseTrim(currentUrl, rateLimitedUrls)) {
            String clientId = request.getRemoteAddr();

            RateLimiter rateLimiter = getRateLimiter(clientId);
            // tryAcquire returns at once instead of waiting for a permit.
            allowRequest = rateLimiter.tryAcquire();
            if(!allowRequest) {
                response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
            }
            // advertise the rate limit
            response.addHeader("RateLimit-Limit", String.valueOf(rateLimitPerSecond));
            response.addHeader("Ratelimit-Reset", "1"); // number of seconds to reset the current rate limit window
        }
        return allowRequest;
    }


    private RateLimiter getRateLimiter(String clientId) {
        if(ipRateLimiterCache == null){
            synchronized (this) {
                if(ipRateLimiterCache == null){
                    initializeCache();
                }
            }
        }

        try {
            // Cache.get runs the loader at most once per absent key, so concurrent first requests
            // from one address share one limiter.
            RateLimiter rateLimiter = ipRateLimiterCache.get(clientId, new Callable<RateLimiter>() {
                @Override
                public RateLimiter call() throws Exception {
                    return RateLimiter.create(rateLimitPerSecond);
                }
            });

            return rateLimiter;
        } catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    public double getRateLimitPerSecond() {
        return rateLimitPerSecond;
    }

    public void setRateLimitPerSecond(double rateLimitPerSecond) {
        this.rateLimitPerSecond = rateLimitPerSecond;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setRateLimitedUrls(String[] rateLimitedUrls) {
        this.rateLimitedUrls = rateLimitedUrls;
    }

    public void setRecordStats(boolean recordStats) {
        this.recordStats = recordStats;
    }
}
