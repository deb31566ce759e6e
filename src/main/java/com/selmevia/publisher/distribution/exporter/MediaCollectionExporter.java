/*
 * Contract for exporters that log in to a remote library, push collections and media records, read
 * source data from a CollectionDistribution, and delete by template, record id, id list or
 * collection. It also covers committing changes and counting media. In
 * LunaMediaCollectionExporter, login() must precede every remote call.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.CollectionDistribution;

import java.io.File;
import java.util.List;

public interface MediaCollectionExporter {
	 
      public boolean login();
      
      public void export(MediaCollection mediaCollection);
      
      public void export(PublisherMedia pm);

      public void export(List<PublisherMedia> pms);
      
      /**
       * A null list selects every media record in the distribution.
       */
      public void  exportFromCollectionDistribution(List<String> mediaRecordEntryNames);
      
      public String getLoginURL();
      
      public void setLoginURL(String url);
      
      public String getTemplateURL();
      
      public void setTemplateURL(String url);
	  
      public CollectionDistribution getCollectionDistribution();
	  
      public void setCollectionDistribution(CollectionDistribution cd);
      
	  public MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId);

	  public PublisherMedia readMediaRecord(String entryName);
	  
	  public PublisherMedia readMediaRecord(File f);

	  public PublisherMedia readMediaRecord(int index);
	 
	  public void deleteTemplate(String lunaCollectionId);
	  
	  //delete by media record id
	  public void deleteRecord(String mediaRecordId);
	  
	  //delete by media record ids
	  public void deleteRecords(List<String> mediaRecordIds);

	  public void commit();

	  public void bulkExport(List<PublisherMedia> exportMediaList);

	  public void deleteRecordsByCollection(String collectionId);

	  /**
	   * LunaMediaCollectionExporter returns -1 when the count is unknown.
	   */
	  public long queryMediaCount(String collectionId);
	  
}
