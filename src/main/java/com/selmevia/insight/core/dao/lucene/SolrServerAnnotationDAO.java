/*
 * Wraps the inherited Solr annotation store so that each annotation has its Solr input document
 * prepared before it is saved or deleted, and each saved annotation comes back with status 10; the
 * primary-key and paged lookups return null here.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.publisher.common.dao.SolrAnnotationDAO;
import com.selmevia.publisher.common.domain.PublisherAnnotation;

import java.util.List;
import java.util.regex.Pattern;

public class SolrServerAnnotationDAO extends SolrAnnotationDAO {
  /**
   * pattern for field names that are excluded
   */
  protected Pattern excludingPattern = Pattern.compile("^" + PublisherAnnotation.ANNOTATION_SEARCH_FIELD +
                                                       "$|^_luna_|^id$|_dt$");

  public SolrServerAnnotationDAO() {
    super();
  }

  @Override
  public PublisherAnnotation findByPrimaryKey(Long id) {
    return null;
  }

  public List<PublisherAnnotation> findAll(int startIndex, int fetchSize) {
    return null;
  }

  public PublisherAnnotation save(final PublisherAnnotation entity) {
    entity.prepareSolrInputDocument();
    PublisherAnnotation a = super.save(entity);
    a.setStatus(10);
    logger.debug("save(..): saved annotation: " + a);
    return a;
  }

  public void delete(PublisherAnnotation entity) {
    entity.prepareSolrInputDocument();
    super.delete(entity);
  }

  /**
   * Returns null for a null list; otherwise every entry is prepared before the single batch save.
   */
  public List<PublisherAnnotation> save(List<PublisherAnnotation> entities) {
    if (entities == null) return null;
    for (PublisherAnnotation entity : entities) {
      entity.prepareSolrInputDocument();
    }
    entities = super.save(entities);
    for (PublisherAnnotation a : entities) {
      a.setStatus(10);
    }
    return entities;
  }
}
