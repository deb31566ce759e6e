/*
 * Serves signed-in HTTP calls that store a media collection's template (the collection and its
 * fields) and its media records, and that delete, count and commit those records. Records can
 * arrive singly, as a list, or packed in an uploaded zip. Spring runs the @ModelAttribute method
 * signIn before every handler here, so an Authc header can turn into a session login first. Every
 * handler then calls checkLogin, which answers 401 unless the session holds the publisherLogin
 * attribute. Storage goes through three DAOs injected by the setters, and failed turns any
 * exception into a plain-text response carrying its status.
 */
package com.talrabex.las.web.control;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.distribution.PublisherCollectionDistribution;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXB;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The publisher's media endpoints (/las/publisher/media/..., called by LunaMediaCollectionExporter
 * after its sign-in at login.htm, and by LunaMediaCollectionMigrator, which signs its calls with the
 * Authc header): a collection's template goes to the viewer's collections, its media records to the
 * viewer's Solr index.
 */
@RequestMapping("/media")
public class PublisherMediaController {

	/**
	 * Session attribute key tested by checkLogin; a handler proceeds only when the session holds a
	 * non-null value under it.
	 */
	public static final String PUBLISHER_LOGIN = "publisherLogin";

	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Null until setMediaCollectionDao runs; the template handlers use it directly, so wiring must
	 * set it before requests arrive.
	 */
	protected MediaCollectionDao mediaCollectionDao = null;

	protected MediaFieldDao mediaFieldDao = null;

	protected MediaDAO mediaDAO = null;

	/**
	 * Handed to PublisherLoginController.signIn on each Authc sign-in; null until
	 * setUserServerAddress runs.
	 */
	protected String userServerAddress = null;

	/** A call carrying the Authc header (Base64 of name:password) signs in as at login.htm. */
	@ModelAttribute
	public void signIn(@RequestHeader(value = "Authc", required = false) String authc, HttpServletRequest request) {
		// Without the header nothing is done here, and the request depends on a session signed in
		// earlier.
		if (authc != null) {
			// Split with limit 2 keeps later colons in the password: decoded "u:p:q" gives name
			// "u" and password "p:q". A value with no colon gives one element, which becomes a
			// null password below.
			String[] credentials = new String(Base64.decodeBase64(authc), StandardCharsets.UTF_8).split(":", 2);
			try {
				PublisherLoginController.signIn(request, credentials[0], credentials.length > 1 ? credentials[1] : null,
						userServerAddress);
			} catch (Exception e) {
				// A failed sign-in is only logged, not rethrown, so the request goes on and
				// checkLogin answers 401 unless the session was already signed in.
				logger.info("signIn(..): " + credentials[0] + " not signed in: " + e.getMessage());
			}
		}
	}

	protected void checkLogin(HttpSession session) {
		// A missing session counts as not signed in, the same as a missing attribute.
		if (session == null || session.getAttribute(PUBLISHER_LOGIN) == null) {
			// failed copies this exception's 401 into the response.
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
		}
	}

	@RequestMapping(value = "/template", method = RequestMethod.POST)
	@ResponseBody
	public MediaCollection saveTemplate(@RequestBody MediaCollection mc, HttpSession session) {
		checkLogin(session);
		// The collection is saved first. When the request carries a field list, the stored fields
		// are then deleted and the new list written, so a resend replaces the fields rather than
		// adding to them. A null list leaves the stored fields as they were.
		mediaCollectionDao.saveMediaCollection(mc);
		if (mc.getMediaFields() != null) {
			mediaFieldDao.deleteMediaFields(mc);
			mediaFieldDao.saveMediaFields(mc.getMediaFields(), mc);
		}
		logger.info("saveTemplate(..): " + mc.getId());
		// Returns the same instance the DAO was given, with any changes the DAO made to it.
		return mc;
	}

	@RequestMapping(value = "/template/{collectionId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteTemplate(@PathVariable String collectionId, HttpSession session) {
		checkLogin(session);
		MediaCollection mc = mediaCollectionDao.getMediaCollection(collectionId);
		// An unknown id is not an error: nothing is deleted and the response is still 204. Fields
		// are removed before the collection they belong to.
		if (mc != null) {
			mediaFieldDao.deleteMediaFields(mc);
			mediaCollectionDao.deleteMediaCollection(mc);
		}
	}

	@RequestMapping(value = "/record", method = RequestMethod.POST)
	@ResponseBody
	public PublisherMedia saveRecord(@RequestBody PublisherMedia pm, HttpSession session) {
		checkLogin(session);
		return mediaDAO.save(pm);
	}

	/**
	 * A zip of media records, the multipart part "file" (LunaMediaCollectionMigrator.exportMediaRecordsZipFile,
	 * ?collectionId=...); its collection and template entries are not records. Answers how many were saved.
	 */
	@RequestMapping(value = "/record", method = RequestMethod.POST, consumes = "multipart/form-data")
	@ResponseBody
	public Integer saveRecordsZipFile(HttpServletRequest request, HttpSession session) throws Exception {
		checkLogin(session);
		List<PublisherMedia> pms = new ArrayList<PublisherMedia>();
		// Streams the multipart parts in request order without buffering them; parts not named
		// "file" are passed over.
		FileItemIterator items = new ServletFileUpload().getItemIterator(request);
		while (items.hasNext()) {
			FileItemStream item = items.next();
			if ("file".equals(item.getFieldName())) {
				ZipInputStream zip = new ZipInputStream(item.openStream());
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					// isMediaRecord decides by the entry's name alone.
					if (PublisherCollectionDistribution.isMediaRecord(entry.getName())) {
						// On a ZipInputStream, readAllBytes stops at the end of the current entry,
						// so each record is unmarshalled from its own bytes only.
						pms.add(JAXB.unmarshal(new ByteArrayInputStream(zip.readAllBytes()), PublisherMedia.class));
					}
				}
			}
		}
		// Records are saved in one call after the whole upload has been read. The answer is the
		// size of the list the DAO returns, not of pms.
		return mediaDAO.save(pms).size();
	}

	@RequestMapping(value = "/records", method = RequestMethod.POST)
	@ResponseBody
	public Integer saveRecords(@RequestBody PublisherMediaList pms, HttpSession session) {
		checkLogin(session);
		return mediaDAO.save(pms.getPublisherMedias()).size();
	}

	/** One media id, or several separated by commas (LunaMediaCollectionExporter.deleteRecords). */
	@RequestMapping(value = {"/record/{mediaIds}", "/records/{mediaIds}"}, method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteRecords(@PathVariable String mediaIds, HttpSession session) {
		checkLogin(session);
		// "a,b" deletes a and then b, and "a,,b" also looks up an empty id. Ids that are not found
		// are skipped silently, and the response is 204 either way.
		for (String mediaId : Arrays.asList(mediaIds.split(","))) {
			PublisherMedia pm = mediaDAO.findByMediaId(mediaId);
			if (pm != null) {
				mediaDAO.delete(pm);
			}
		}
	}

	@RequestMapping(value = "/collection/records/{collectionId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteCollectionRecords(@PathVariable String collectionId, HttpSession session) {
		checkLogin(session);
		// Removes all of the collection's records in one DAO call, with no lookup first.
		mediaDAO.deleteByCollectionId(collectionId);
	}

	@RequestMapping(value = "/collection/records/{collectionId}", method = RequestMethod.GET)
	@ResponseBody
	public Long countCollectionRecords(@PathVariable String collectionId, HttpSession session) {
		checkLogin(session);
		return mediaDAO.getCountByCollectionId(collectionId);
	}

	/** The commit of what was sent before (LunaMediaCollectionExporter.commit). */
	@RequestMapping(value = "/record", method = RequestMethod.PUT)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void commit(@RequestBody(required = false) CommitRequest commitRequest, HttpSession session) {
		// The body is accepted but never read; only the session check and the DAO's commit run.
		checkLogin(session);
		mediaDAO.commitTransaction();
	}

	/** A failure reaches the client as its status (else 500) with its message, not as the pages' error view. */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<String> failed(Exception e) {
		// Logs the stack trace too, since the client receives only the message.
		logger.error("failed(..): " + e.getMessage(), e);
		// Keeps the status a ResponseStatusException carries (401 from checkLogin) and maps any
		// other exception to 500.
		HttpStatus status = e instanceof ResponseStatusException ? ((ResponseStatusException) e).getStatus()
				: HttpStatus.INTERNAL_SERVER_ERROR;
		// String.valueOf sends the text "null" for an exception without a message instead of
		// failing.
		return new ResponseEntity<String>(String.valueOf(e.getMessage()), status);
	}

	/**
	 * Injection setters; each replaces the collaborator used by every later request.
	 */
	public void setMediaCollectionDao(MediaCollectionDao dao) {
		this.mediaCollectionDao = dao;
	}

	public void setMediaFieldDao(MediaFieldDao dao) {
		this.mediaFieldDao = dao;
	}

	public void setMediaDAO(MediaDAO dao) {
		this.mediaDAO = dao;
	}

	public void setUserServerAddress(String address) {
		this.userServerAddress = address;
	}
}
