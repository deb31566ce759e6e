/*
 * Declares the operations for keeping a collection's files in external cloud storage: creating a
 * collection bucket, uploading, copying, downloading and deleting files, and reading checksums and
 * download URLs. Each call is scoped by a LunaCollectionId and a file path. Insert and copy return
 * details of the stored file in a map keyed by the CLOUD_FILE_* integer constants.
 */
package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.LunaCollectionId;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.dao.DataAccessException;

public interface ExternalStorageDAO {

  /**
   * Names the supported storage providers; GOOGLE is the only one.
   */
  public enum CLOUD_SOURCE {
    GOOGLE;

    @Override
    public String toString() {
      return "GOOGLE";
    }
  }

  /**
   * Keys into the maps returned by insertIntoBucket and copyFile, each naming one property of the
   * stored file. The values run from 0 to 9 with no duplicates.
   */
  public static Integer CLOUD_FILE_PATH = 0;
  public static Integer CLOUD_FILE_CRC32C = 1;
  public static Integer CLOUD_FILE_MD5HASH = 2;
  public static Integer CLOUD_FILE_CREATION_TIME = 3;
  public static Integer CLOUD_FILE_CONTENT_TYPE = 4;
  public static Integer CLOUD_FILE_STORAGE_CLASS = 5;
  public static Integer CLOUD_FILE_CONTENT_DISPOSITION = 6;
  public static Integer CLOUD_FILE_CONTENT_LANGUAGE = 7;
  public static Integer CLOUD_FILE_METADATA = 8;
  public static Integer CLOUD_FILE_SIZE = 9;

  public String createCollectionBucket(LunaCollectionId collectionId, String bucketFolderName,
      Map<String, String> metaData) throws Exception;

  /**
   * Insert file into external storage
   * 
   * @param destinationPath
   * @param metaData meta data to be associated with the file being inserted
   */
  public Map<Integer, Object> insertIntoBucket(LunaCollectionId collectionId, File file,
      String destinationPath, Map<String, String> metaData, String checksum);

  public void downloadFile(LunaCollectionId collectionId, String filePath, boolean addPasswordPrompt,
      File destinationFile) throws DataAccessException;
  
  public String getDownloadUrl(LunaCollectionId collectionId, String filePath);

  public boolean deleteFile(LunaCollectionId collectionId, String filePath) throws IOException;

  public String getCheckSum(LunaCollectionId collectionId, String filePath) throws IOException;
  
  public String cleanString(String name);
  
  /**
   * Copies within or across collections, since destinationCollectionId may differ from
   * collectionId.
   */
  public Map<Integer, Object> copyFile(LunaCollectionId collectionId, String sourcePath, LunaCollectionId destinationCollectionId, 
      String destinationPath, Map<String, String> metaData, String checksum);

}
