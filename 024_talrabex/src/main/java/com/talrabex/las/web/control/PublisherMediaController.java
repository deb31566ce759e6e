package com.talrabex.las.web.control;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;

import java.util.Arrays;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * The publisher's media endpoints (/las/publisher/media/..., called by LunaMediaCollectionExporter
 * after its sign-in at login.htm): a collection's template goes to the viewer's collections, its
 * media records to the viewer's Solr index.
 */
@RequestMapping("/media")
public class PublisherMediaController {

	public static final String PUBLISHER_LOGIN = "publisherLogin";

	protected final Log logger = LogFactory.getLog(getClass());

	protected MediaCollectionDao mediaCollectionDao = null;

	protected MediaFieldDao mediaFieldDao = null;

	protected MediaDAO mediaDAO = null;

	protected void checkLogin(HttpSession session) {
		if (session == null || session.getAttribute(PUBLISHER_LOGIN) == null) {
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
		}
	}

	@RequestMapping(value = "/template", method = RequestMethod.POST)
	@ResponseBody
	public MediaCollection saveTemplate(@RequestBody MediaCollection mc, HttpSession session) {
		checkLogin(session);
		mediaCollectionDao.saveMediaCollection(mc);
		if (mc.getMediaFields() != null) {
			mediaFieldDao.deleteMediaFields(mc);
			mediaFieldDao.saveMediaFields(mc.getMediaFields(), mc);
		}
		logger.info("saveTemplate(..): " + mc.getId());
		return mc;
	}

	@RequestMapping(value = "/template/{collectionId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteTemplate(@PathVariable String collectionId, HttpSession session) {
		checkLogin(session);
		MediaCollection mc = mediaCollectionDao.getMediaCollection(collectionId);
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
		checkLogin(session);
		mediaDAO.commitTransaction();
	}

	/** A failure reaches the client as its status (else 500) with its message, not as the pages' error view. */
	@ExceptionHandler(Exception.class)
	public ResponseEntity<String> failed(Exception e) {
		logger.error("failed(..): " + e.getMessage(), e);
		HttpStatus status = e instanceof ResponseStatusException ? ((ResponseStatusException) e).getStatus()
				: HttpStatus.INTERNAL_SERVER_ERROR;
		return new ResponseEntity<String>(String.valueOf(e.getMessage()), status);
	}

	public void setMediaCollectionDao(MediaCollectionDao dao) {
		this.mediaCollectionDao = dao;
	}

	public void setMediaFieldDao(MediaFieldDao dao) {
		this.mediaFieldDao = dao;
	}

	public void setMediaDAO(MediaDAO dao) {
		this.mediaDAO = dao;
	}
}
