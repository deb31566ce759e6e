package com.selmevia.orion.editor.web.aop;

import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;

/**
 * The CollectionsContextAspect class is used to load all collection info into
 * current session work context.
 * 
 */

@Aspect
public class CollectionsContextAspect implements Ordered {
	protected final Log logger = LogFactory.getLog(getClass());
	protected int order = 0;

	/**
	 * Upon receiving a control handling method request with a servletRequest
	 * instance being the first argument,
	 * <p>
	 * check if the user is authenticated,
	 * <p>
	 * if yes, check if session collections are present,
	 * <p>
	 * if not, load all the collections a user is allowed to access, and put them into the session
	 * 
	 * @param jp - the Spring AOP execution join point object
	 */
	@Before(value = "com.selmevia.orion.editor.web.aop.EditorPointcutsAspect.inControlHandleLayer()")
	public void conllectionContextHandle(JoinPoint jp) {
		if (jp.getArgs() == null || jp.getArgs().length == 0 || !(jp.getArgs()[0] instanceof HttpServletRequest)) {
			return;
		}
		// check if user has authenticated, if not, just return
		Subject currentUser = SecurityUtils.getSubject();
		if (!currentUser.isAuthenticated()) {
			return;
		}
		
		HttpServletRequest request = (HttpServletRequest) jp.getArgs()[0];
		//check if session collections are present
		List<String> collectionIds = (List<String>)request.getSession().getAttribute(SessionManager.SessionAttributeNames.LIBRARY_COLLECTIONS_IN_CONTEXT.toString());
		if (CollectionUtils.isEmpty(collectionIds)) {
			// greedy all-collections load!!
			Hashtable<String, com.selmevia.inscribe.domain.Collection> collectionMap = MediaServiceFacade.getInstance().getAllMediaCollections();
			if (!collectionMap.isEmpty()) {
				List<com.selmevia.inscribe.domain.Collection> collectionInContext = new ArrayList<com.selmevia.inscribe.domain.Collection>();
				for (String cid : collectionMap.keySet()) {
					if (SecurityUtils.getSubject().isPermitted("view:media:"+collectionMap.get(cid).getCollectionIdString())) {
						collectionInContext.add(collectionMap.get(cid));
					}
				}
				if (!collectionInContext.isEmpty()) {
					SessionManager.setCollectionsInContext(request, collectionInContext);
				}
			} 
		}
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
