/*
 * Throttles requests whose path info ends with one of the configured suffixes, keyed by the
 * client's remote address. Each address gets its own Guava RateLimiter, created on first use and
 * held in a bounded cache that is built lazily on the first limited request. A request that cannot
 * take a permit at once gets status 429 and is not passed to the handler. Every limited request,
 * allowed or refused, carries the RateLimit-Limit and Ratelimit-Reset headers.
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@Component
public class RateLimitingInterceptor implements HandlerInterceptor {

	protected boolean systemIntialized = false;

	protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * The default suffix is /manifest. It is matched against the end of the path, not the start as
	 * in the password interceptors.
	 */
	@Value("${rateLimitingInterceptor.rateLimitedUrls:/manifest}")
	protected String[] rateLimitedUrls;

	/**
	 * The permits per second given to each new limiter. A change made through the setter affects
	 * only limiters created afterwards, because cached limiters keep the rate they were built
	 * with.
	 */
	@Value("${rateLimitingInterceptor.rateLimitPerSecond:5}")
	private double rateLimitPerSecond;

	@Value("${rateLimitingInterceptor.enabled:true}")
	private boolean enabled;

	@Value("${rateLimitingInterceptor.recordStats:false}")
	private boolean recordStats;

	/**
	 * volatile, so the double-checked null test in getRateLimiter sees a fully built cache from
	 * any thread.
	 */
	protected volatile Cache<String, RateLimiter> ipRateLimiterCache = null;

	public synchronized void initializeCache() {
		CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
		// Holds at most 100 client addresses. When an entry is evicted for size, or expires 15
		// minutes after it was written, the next request from that address starts a fresh limiter.
		builder.maximumSize(100).expireAfterWrite(15, TimeUnit.MINUTES);

		if (recordStats) {
			builder.recordStats();
		}

		ipRateLimiterCache = builder.build();
	}

	/**
	 * Logs only when hits plus misses is a multiple of 100, e.g. at 200 lookups but not at 201.
	 * Without recordStats both counts stay zero, so every call logs.
	 */
	public void printCacheStats() {
		if (ipRateLimiterCache != null) {
			CacheStats cs = ipRateLimiterCache.stats();

			if ((cs.hitCount() + cs.missCount()) % 100 == 0) {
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

		if (enabled && ParsingUtils.endsWithIgnoreCaseTrim(currentUrl, rateLimitedUrls)) {
			// The remote address is the key, so all requests arriving from one address share a
			// single limiter.
			String clientId = request.getRemoteAddr();
			RateLimiter rateLimiter = getRateLimiter(clientId);

			// tryAcquire does not wait. It returns false when no permit is free at this moment.
			boolean allowRequest = rateLimiter.tryAcquire();
			if (!allowRequest) {
				// Only the status is set here. Returning false below stops the handler.
				response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
			}

			response.addHeader("RateLimit-Limit", String.valueOf(rateLimitPerSecond));
			// The reset header is always "1", matching the per-second rate.
			response.addHeader("Ratelimit-Reset", "1");

			return allowRequest;
		} else {
			return true;
		}
	}

	private RateLimiter getRateLimiter(final String clientId) {
		if (ipRateLimiterCache == null) {
			// Double-checked locking: the lock is taken only while the cache is unbuilt, and the
			// second test keeps two threads from both building it.
			synchronized (this) {
				if (ipRateLimiterCache == null) {
					initializeCache();
				}
			}
		}

		try {
			// The loader runs only when the address has no limiter yet, so concurrent first
			// requests from one address end up sharing one limiter.
			return ipRateLimiterCache.get(clientId, new Callable<RateLimiter>() {

				@Override
				public RateLimiter call() throws Exception {
					return RateLimiter.create(rateLimitPerSecond);
				}
			});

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
