/*
 * Declares how one media collection, its template XML and its per-media records are written out
 * and read back, addressed by institution, collection and unique collection ids.
 * PublisherCollectionDistribution implements it over a zip archive. Callers set the ids and the
 * input or output directory, call initInput or initOutput, then read or write entries, and end
 * output with close.
 */
package com.selmevia.publisher.distribution;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.util.List;

import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;

public interface CollectionDistribution
{

    public void initInput();

    public void initOutput();

    public boolean inputInitialized();

    public boolean getOutputInitialized();

    public void setOutputInitialized(boolean b);

    public void setInstitutionId(String id);

    public void setCollectionId(long id);

    public void setUniqueCollectionId(long id);

    public void writeMediaCollection(MediaCollection mc);

    public void writeMediaRecord(PublisherMedia media);

    public void writeXml(String xml, MediaCollection mc);

    public List<String> entryNames();

    public MediaCollection readMediaCollection();

    public PublisherMedia readMediaRecord(String filename);

    public PublisherMedia readMediaRecord(int objectId, int mediaId);

    /**
     * In the implementation, index counts media records only; collection and template entries are
     * skipped.
     */
    public PublisherMedia readMediaRecord(int index);

    public PublisherMedia readMediaRecord(File f);

    public void setInputDir(String d);

    public void setOutputDir(String d);

    public Marshaller getMarshaller();

    public void setMarshaller(Marshaller mar);

    public Unmarshaller getUnmarshaller();

    public void setUnmarshaller(Unmarshaller unmar);

    public void close();
}
