/*
 * Walks a IIIF Presentation 3 collection with plain org.json parsing. initializeCollection fetches
 * the top document once; run walks it and its nested collections into manifestUris, then fetches
 * and maps each manifest in batches through the inherited createMedia and saveMedia. After that it
 * queues for deletion every active mapping URI that the walk did not meet. The inherited
 * processedManifestIds serves both as the walk's seen-set and as the list compared with the active
 * mappings. initializeCollection has to run before run, which reads collectionJson and
 * thisCollection.
 */
package com.selmevia.publisher.distribution.iiif;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports a IIIF Presentation 3 collection: every manifest listed in its items (and in the items
 * of the collections it lists) is indexed, and manifests no longer listed are removed.
 */
public class IiifCollection3Importer extends IiifResourceImporter {

	/**
	 * Set by initializeCollection; null when that fetch failed, which makes crawl mark the walk as
	 * failed.
	 */
	protected JSONObject collectionJson;
	protected List<String> manifestUris = new ArrayList<String>();
	/**
	 * When the top document or a nested collection cannot be fetched, this blocks the deletion
	 * step, so manifests under unread collections are not deactivated.
	 */
	private boolean crawlFailed;

	public IiifCollection3Importer(String orderedCollectionUrl, MediaDAO mediaDao) {
		super(orderedCollectionUrl, mediaDao);
	}

	protected JSONObject fetch(String uri) {
		try {
			// toASCIIString percent-encodes non-ASCII characters before the connection is opened;
			// a malformed URI lands in the catch below and gives null.
			URLConnection c = new URL(new URI(uri).toASCIIString()).openConnection();
			c.addRequestProperty("User-Agent", "LUNA IIIF");
			c.addRequestProperty("Accept", "application/ld+json, application/json");
			try (InputStream in = c.getInputStream()) {
				return new JSONObject(IOUtils.toString(in, "UTF-8"));
			}
		} catch (Exception e) {
			logger.error("Could not get " + uri, e);
			// Every failure, whether network or JSON, becomes null, and callers treat null as a
			// missing document.
			return null;
		}
	}

	@Override
	public void initializeCollection(MediaCollection mc) {
		this.thisCollection = mc;
		collectionJson = fetch(orderedCollectionUrl);
		// A collection is mapped from the fetched JSON only when none was passed in; a passed
		// collection is kept even if the fetch failed.
		if (thisCollection == null && collectionJson != null) {
			thisCollection = MediaCollectionUtils.mapFrom(collectionJson);
			thisCollection.setStandardName("iiif");
			thisCollection.setPublicCollection(true);
		}
		if (thisCollection != null && thisCollection.getMediaFields() != null) {
			existingFields = thisCollection.getMediaFields();
		}
	}

	@Override
	public void run() {
		currentCrawl = new Timestamp(System.currentTimeMillis());
		try {
			crawl(collectionJson);
			// ListUtils.partition cuts the list into batchSize pieces: 250 URIs with batchSize 100
			// give 100, 100 and 50, each saved before the next batch is fetched.
			for (List<String> batch : ListUtils.partition(manifestUris, batchSize)) {
				List<PublisherMedia> pms = new ArrayList<PublisherMedia>();
				for (String uri : batch) {
					// A manifest that cannot be fetched is left out of the batch, but it stays in
					// processedManifestIds and so is not deleted.
					PublisherMedia pm = processManifest(uri);
					if (pm != null) {
						pms.add(pm);
					}
				}
				saveMedia(pms);
			}
			List<String> active = resourceDiscoveryDao.getActiveUris(thisCollection.getId());
			if (active != null && !crawlFailed) {
				// Active URIs minus every id the walk met are the ones no longer listed: active a,
				// b, c with a and c met queues b.
				deletionToProcess.addAll(ListUtils.subtract(active, new ArrayList<String>(processedManifestIds.keySet())));
			}
			// This step also records currentCrawl as lastCrawl.
			processDeletedManifests();
		} catch (Exception e) {
			logger.error("Fail to process collection: " + orderedCollectionUrl, e);
		}
	}

	/**
	 * Collects the manifests of the collection and of its sub-collections.
	 */
	protected void crawl(JSONObject collection) {
		if (collection == null) {
			crawlFailed = true;
			return;
		}
		// A collection without an items array adds nothing and is not counted as failed.
		if (!(collection.opt("items") instanceof JSONArray)) {
			return;
		}
		JSONArray items = collection.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (!(items.get(i) instanceof JSONObject)) {
				continue;
			}
			JSONObject item = items.getJSONObject(i);
			String id = id(item);
			// Skipping ids already seen breaks cycles and duplicates, so a manifest listed in two
			// sub-collections is handled once.
			if (id == null || processedManifestIds.containsKey(id)) {
				continue;
			}
			processedManifestIds.put(id, "");
			if ("Manifest".equals(item.opt("type"))) {
				manifestUris.add(id);
			} else if ("Collection".equals(item.opt("type"))) {
				// An embedded collection with its own items is walked in place, and a bare
				// reference is fetched by its id; a failed fetch sets crawlFailed.
				crawl(item.opt("items") instanceof JSONArray ? item : fetch(id));
			}
		}
	}

	protected PublisherMedia processManifest(String uri) {
		JSONObject m = fetch(uri);
		if (m == null) {
			return null;
		}
		Map<String, List<String>> metadata = new LinkedHashMap<String, List<String>>();
		// Each entry is keyed on the first string of its label, so a later entry with the same
		// first label replaces an earlier one.
		if (m.opt("metadata") instanceof JSONArray) {
			JSONArray md = m.getJSONArray("metadata");
			for (int i = 0; i < md.length(); i++) {
				if (md.get(i) instanceof JSONObject) {
					List<String> label = values(md.getJSONObject(i).opt("label"));
					if (!label.isEmpty()) {
						metadata.put(label.get(0), values(md.getJSONObject(i).opt("value")));
					}
				}
			}
		}
		// Uses the Description and Attribution keys of the parent's manifest path, replacing any
		// metadata entry with that label.
		if (m.has("summary")) {
			metadata.put("Description", values(m.opt("summary")));
		}
		if (m.opt("requiredStatement") instanceof JSONObject) {
			metadata.put("Attribution", values(m.getJSONObject("requiredStatement").opt("value")));
		}
		List<String> label = values(m.opt("label"));
		String thumbnail = null;
		if (m.opt("thumbnail") instanceof JSONArray && m.getJSONArray("thumbnail").length() > 0) {
			thumbnail = id(m.getJSONArray("thumbnail").getJSONObject(0));
		}
		String service = null;
		JSONObject body = body(m);
		if (body != null) {
			Object services = body.opt("service");
			if (services instanceof JSONArray && ((JSONArray) services).length() > 0) {
				service = id(((JSONArray) services).getJSONObject(0));
			}
			// With neither an image service nor a thumbnail, the painted resource itself becomes
			// the thumbnail.
			if (service == null && thumbnail == null) {
				thumbnail = id(body);
			}
		}
		return createMedia(uri, label.isEmpty() ? null : label.get(0), metadata, service, thumbnail);
	}

	/**
	 * The body of the first painting annotation of the first canvas, or null.
	 */
	protected JSONObject body(JSONObject manifest) {
		Object o = manifest;
		// Three steps down the first items, from manifest to canvas to annotation page to
		// annotation; a missing, empty or non-object level gives null.
		for (int level = 0; level < 3; level++) {
			Object items = ((JSONObject) o).opt("items");
			if (!(items instanceof JSONArray) || ((JSONArray) items).length() == 0
					|| !(((JSONArray) items).get(0) instanceof JSONObject)) {
				return null;
			}
			o = ((JSONArray) items).getJSONObject(0);
		}
		Object body = ((JSONObject) o).opt("body");
		// body may be one object or an array, and only the first array element is used.
		if (body instanceof JSONArray && ((JSONArray) body).length() > 0) {
			body = ((JSONArray) body).get(0);
		}
		return body instanceof JSONObject ? (JSONObject) body : null;
	}

	protected String id(JSONObject o) {
		// id is the Presentation 3 form and @id the Presentation 2 form, so both resolve.
		Object id = o.opt("id");
		if (id == null) {
			id = o.opt("@id");
		}
		return id == null ? null : id.toString();
	}

	/**
	 * The strings of a language map ({"en": ["a"]}), an array or a plain string.
	 */
	protected List<String> values(Object o) {
		List<String> values = new ArrayList<String>();
		if (o instanceof String) {
			// Flattens recursively, so {"en": ["a", "b"], "fr": ["c"]} gives a, b and c in the
			// JSONObject's key order, while numbers, booleans and null add nothing.
			values.add((String) o);
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) {
				values.addAll(values(((JSONArray) o).get(i)));
			}
		} else if (o instanceof JSONObject) {
			for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext();) {
				values.addAll(values(((JSONObject) o).get(it.next())));
			}
		}
		return values;
	}
}
