package com.selmevia.orion.editor.jobs;

/**
 * A request to import one data file into a collection, bound from the import form.
 */
public class ImportDataFileTask
{
    private String fileName;
    private String lunaCollectionId;
    private String batchId;

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getLunaCollectionId()
    {
        return lunaCollectionId;
    }

    public void setLunaCollectionId(String lunaCollectionId)
    {
        this.lunaCollectionId = lunaCollectionId;
    }

    public String getBatchId()
    {
        return batchId;
    }

    public void setBatchId(String batchId)
    {
        this.batchId = batchId;
    }
}
