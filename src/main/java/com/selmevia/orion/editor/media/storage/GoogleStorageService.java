package com.selmevia.orion.editor.media.storage;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.storage.contrib.nio.testing.LocalStorageHelper;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * The editor's cloud storage of collection files, on Google Cloud Storage's client. One bucket (the
 * setting "bucket") holds a folder per collection, named by the collection's cleaned id (the name
 * createCollectionBucket is given); a file's metadata is its object's. With the setting "inMemory"
 * the client works on google-cloud-nio's in-memory storage, which lives only as long as this JVM;
 * otherwise on Google Cloud Storage, signed in with the service-account key file "credentialsFile"
 * names, or with the default credentials when it names none. Download addresses are
 * "downloadBaseUrl/bucket/object".
 */
public class GoogleStorageService implements ExternalStorageDAO {
    private static final Logger logger = Logger.getLogger(GoogleStorageService.class);

    private String bucket = "luna-editor";
    private boolean inMemory = false;
    private String credentialsFile = null;
    private String downloadBaseUrl = "https://storage.googleapis.com";
    private Storage storage = null;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
    }

    public void setCredentialsFile(String credentialsFile) {
        this.credentialsFile = credentialsFile;
    }

    public void setDownloadBaseUrl(String downloadBaseUrl) {
        this.downloadBaseUrl = downloadBaseUrl;
    }

    private synchronized Storage storage() throws IOException {
        if (storage == null) {
            if (inMemory) {
                storage = LocalStorageHelper.customOptions(false).getService();
            } else if (credentialsFile != null && credentialsFile.length() > 0) {
                try (InputStream in = new FileInputStream(credentialsFile)) {
                    storage = StorageOptions.newBuilder().setCredentials(GoogleCredentials.fromStream(in)).build().getService();
                }
            } else {
                storage = StorageOptions.getDefaultInstance().getService();
            }
        }
        return storage;
    }

    /** The object of a file at its path in the collection's folder. */
    private BlobId object(LunaCollectionId collectionId, String path) {
        return BlobId.of(bucket, cleanString(collectionId.toString()) + "/" + path);
    }

    public String createCollectionBucket(LunaCollectionId collectionId, String bucketFolderName, Map<String, String> metaData)
            throws Exception {
        String folder = cleanString(bucketFolderName);
        storage().create(BlobInfo.newBuilder(bucket, folder + "/").setMetadata(metaData).build());
        return folder;
    }

    /**
     * Uploads the file with the checksum given (its own when none is), which the storage checks the
     * upload against; null when the upload fails or does not match.
     */
    public Map<Integer, Object> insertIntoBucket(LunaCollectionId collectionId, File file, String destinationPath, Map<String, String> metaData,
            String checksum) {
        try {
            BlobInfo info = BlobInfo.newBuilder(object(collectionId, destinationPath)).setMetadata(metaData)
                    .setContentType(Files.probeContentType(file.toPath()))
                    .setCrc32c(checksum != null ? checksum : ExternalStorageUtil.generate64EncodedCrc32C(file)).build();
            return describe(storage().createFrom(info, file.toPath(), Storage.BlobWriteOption.crc32cMatch()), destinationPath);
        } catch (IOException | StorageException e) {
            logger.error("Could not store " + file + " at " + destinationPath, e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static Map<Integer, Object> describe(Blob blob, String path) {
        Map<Integer, Object> result = new HashMap<Integer, Object>();
        result.put(CLOUD_FILE_PATH, path);
        result.put(CLOUD_FILE_CRC32C, blob.getCrc32c());
        result.put(CLOUD_FILE_MD5HASH, blob.getMd5());
        result.put(CLOUD_FILE_CREATION_TIME, blob.getCreateTime());
        result.put(CLOUD_FILE_CONTENT_TYPE, blob.getContentType());
        result.put(CLOUD_FILE_STORAGE_CLASS, blob.getStorageClass());
        result.put(CLOUD_FILE_CONTENT_DISPOSITION, blob.getContentDisposition());
        result.put(CLOUD_FILE_CONTENT_LANGUAGE, blob.getContentLanguage());
        result.put(CLOUD_FILE_METADATA, blob.getMetadata() == null ? new HashMap<String, String>() : blob.getMetadata());
        result.put(CLOUD_FILE_SIZE, blob.getSize());
        return result;
    }

    public void downloadFile(LunaCollectionId collectionId, String filePath, boolean addPasswordPrompt, File destinationFile)
            throws DataAccessException {
        try {
            Blob blob = storage().get(object(collectionId, filePath));
            if (blob == null) {
                throw new DataAccessResourceFailureException("No stored file " + filePath + " for " + collectionId);
            }
            if (destinationFile.getParentFile() != null) {
                destinationFile.getParentFile().mkdirs();
            }
            blob.downloadTo(destinationFile.toPath());
        } catch (IOException | StorageException e) {
            throw new DataAccessResourceFailureException("Cannot fetch " + filePath, e);
        }
    }

    public String getDownloadUrl(LunaCollectionId collectionId, String filePath) {
        BlobId id = object(collectionId, filePath);
        return downloadBaseUrl + (downloadBaseUrl.endsWith("/") ? "" : "/") + id.getBucket() + "/" + id.getName();
    }

    public boolean deleteFile(LunaCollectionId collectionId, String filePath) throws IOException {
        return storage().delete(object(collectionId, filePath));
    }

    public String getCheckSum(LunaCollectionId collectionId, String filePath) throws IOException {
        Blob blob = storage().get(object(collectionId, filePath));
        return blob == null ? null : blob.getCrc32c();
    }

    /**
     * A name safe as a folder or file name: characters other than letters, digits, ".", "_" and
     * "-" become "_".
     */
    public String cleanString(String name) {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Copies a stored file, when its checksum is the one given (or none is given), within the
     * storage; null when there is no such file or the copy fails.
     */
    public Map<Integer, Object> copyFile(LunaCollectionId collectionId, String sourcePath, LunaCollectionId destinationCollectionId,
            String destinationPath, Map<String, String> metaData, String checksum) {
        try {
            Blob source = storage().get(object(collectionId, sourcePath));
            if (source == null || (checksum != null && !checksum.equals(source.getCrc32c()))) {
                logger.error("No stored file " + sourcePath + " of checksum " + checksum + " for " + collectionId);
                return null;
            }
            BlobInfo target = BlobInfo.newBuilder(object(destinationCollectionId, destinationPath)).setMetadata(metaData)
                    .setContentType(source.getContentType()).build();
            Blob copy = storage().copy(Storage.CopyRequest.newBuilder().setSource(source.getBlobId()).setTarget(target).build()).getResult();
            return describe(copy, destinationPath);
        } catch (IOException | StorageException e) {
            logger.error("Could not copy " + sourcePath + " to " + destinationPath, e);
            return null;
        }
    }
}
