/*
 * Contract for a remote library service: log in, and fetch a page of activity for several
 * collection ids, either by page number or relative to a last id.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.ActivityResult;

import java.util.List;

public interface LibraryClient {

	public abstract boolean login(String loginUrl,String userName,String password);
	
	public abstract ActivityResult getActivity(String webServiceURL,List<String> cids, int pageNo, int pageSize);

	public abstract ActivityResult getActivityBeforeLastId(String webServiceURL,
			List<String> cids, int lastId, int pageSize);

}
