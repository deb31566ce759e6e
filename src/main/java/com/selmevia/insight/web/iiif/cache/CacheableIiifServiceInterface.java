/*
 * Declares the cached IIIF lookups and JSON builders that CacheableIiifService implements, pairing
 * each named Spring cache with an eviction method that clears all of its entries. Most methods
 * carry the same cache annotations as the implementation; evictAllMediaCacheValues and the
 * deprecated list builder carry none here.
 */
package com.selmevia.insight.web.iiif.cache;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.iiif.Anno;

import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public interface CacheableIiifServiceInterface {

	public void evictAllMediaCacheValues();

	/**
	 * Keys on the credentials id, the identity and the flag; null results are not stored.
	 */
	@Cacheable(value = "mediaCache", unless = "#result == null", key = "{ #cred.id, #identity, #includeMediaFieldValues }")
	public LunaMedia getMedia(Credentials cred, String identity, boolean includeMediaFieldValues);
	
	@CacheEvict(value = "bufferedImageCache", allEntries = true)
	public void evictAllImageCacheValues();

	@Cacheable(value = "bufferedImageCache")
	public ImageIcon getImageIconByUri(String uri) throws MalformedURLException, IOException;

	@CacheEvict(value = "annotationCache", allEntries = true)
	public void evictAllAnnotationCacheValues();

	@Cacheable(value = "annotationCache")
	public List<Annotation> getAnnotations(String identity, int mgid, User user, Integer offset, Integer limit);

	@CacheEvict(value = "manifestCache", allEntries = true)
	public void evictAllManifestCacheValues();

	/**
	 * The key leaves out media and reads authenticable.id, so an authenticable is needed to
	 * evaluate it.
	 */
	@Cacheable(value = "manifestCache", unless = "#result == null", key = "{#mediaId, #domain, #logoUrl, #context, #iiifBaseUrl, #mediaDefaultTitle, #mappedUrl, #authenticable.id, #bookTempFolder_ }")
	public String constructManifestJson(Media media, String mediaId, String domain, String logoUrl, String context, String iiifBaseUrl,
			String mediaDefaultTitle, String mappedUrl, Authenticable authenticable, String bookTempFolder_) throws Exception;

	@CacheEvict(value = "annotationListCache", allEntries = true)
	public void evictAllAnnotationListCacheValues();

	/**
	 * No key is given, so every parameter, including the annotation list and the manifest map,
	 * forms the key.
	 */
	@Cacheable(value = "annotationListCache")
	public String getAnnotationListJson(List<Annotation> annotations, Media media, Map<String, Manifest> mediaIdManifestMap, List<Integer> filterByIds, String iiifBaseUrl,
			String domain, String logoUrl, String context, String mappedUrl, String mediaDefaultTitle, String bookTempFolder_, User user) throws Exception;
	
	@CacheEvict(value = "annotationPageCache", allEntries = true)
	public void evictAllAnnotationPageCacheValues();
	
	@Cacheable(value = "annotationPageCache")
	public String getAnnotationPageJson(List<Anno> annotations, Media media, String iiifBaseUrl, String pageNumStr, int startIndex, String nextUrl) throws Exception;
	
	/**
	 * Not cached; it builds its list from getAnnotations and getMedia on each call.
	 */
	@Deprecated
	public String getAnnotationListJson_old(String mediaId, int mgid, List<Integer> filterByIds, String iiifBaseUrl, String domain, String logoUrl,
			String context, String mappedUrl, String mediaDefaultTitle, String bookTempFolder_, Credentials cred, User user) throws Exception;
}
