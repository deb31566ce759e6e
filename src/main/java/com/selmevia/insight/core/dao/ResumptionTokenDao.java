/*
 * Declares lookup, storage and availability checks for resumption tokens by string id, plus the
 * result page size.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ResumptionToken;

public interface ResumptionTokenDao {

	public ResumptionToken getResumptionToken(String id);

	public void saveResumptionToken(ResumptionToken resumptionToken);

	public boolean isResumptionTokenAvailable(String token);
	
	public int getResultPageSize();
}
