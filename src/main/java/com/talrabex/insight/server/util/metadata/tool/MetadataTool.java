package com.talrabex.insight.server.util.metadata.tool;

import com.talrabex.insight.server.util.metadata.Tag;

import java.util.List;

/**
 * A tool that reads, copies, sets and deletes the Exif and IPTC metadata of image files.
 * MetadataToolFactory builds one (Exiv2Exec, which runs the exiv2 command).
 */
public interface MetadataTool {

    /** Forgets the stored tags and file. */
    void init();

    /** Reads the tags of one kind ("Exif" or "Iptc") of a file and stores them. */
    boolean read(String informationType, String filePath) throws Exception;

    boolean readExifTags(String filePath) throws Exception;

    boolean readIptcTags(String filePath) throws Exception;

    /** The stored tags. */
    List getTagList();

    Tag getTag(String key);

    String getType(String key);

    String getValue(String key);

    /** Stores a tag to write; the key starts with "Exif." or "Iptc.". */
    void set(String key, String type, String value) throws Exception;

    /** Names the file that update() writes to. */
    void setFile(String filePath);

    /** Writes the stored tags into the file named by setFile. */
    boolean update() throws Exception;

    /** Writes the stored tags into a file. */
    boolean copyTags(String filePathTo) throws Exception;

    /** Reads all tags of one file and writes them into another. */
    boolean copyAllTags(String filePathFrom, String filePathTo) throws Exception;

    boolean deleteAllTags(String filePath) throws Exception;

    boolean deleteExifTags(String filePath) throws Exception;

    boolean deleteIptcTags(String filePath) throws Exception;
}
