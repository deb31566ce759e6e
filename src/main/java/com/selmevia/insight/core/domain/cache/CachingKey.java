/*
 * Comparator key that also carries a cached stamp and a last-fetched stamp, as IntegerCompositeKey
 * implements.
 */
package com.selmevia.insight.core.domain.cache;

import java.util.Comparator;
import java.util.Date;

public interface CachingKey extends Comparator {

	public Date getCachedStamp();

	public void setCacheStamp(Date date);

	public Date getLastFetechedStamp();

	public void setLastFetechedStamp(Date date);

}
