package com.selmevia.orion.editor.media.storage;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

/**
 * The editor's cloud storage of collection files. Google Cloud Storage cannot be had here: this
 * keeps each collection's bucket as a folder below the folder the setting "storageRoot" names,
 * an object as a file at its path in that folder, and the object's metadata in a
 * "name.metadata.properties" file beside it. Download addresses are "downloadBaseUrl/bucket/path"
 * when that setting is given, file addresses otherwise.
 */
public class GoogleStorageService implements ExternalStorageDAO
{
    private static final Logger logger = Logger.getLogger(GoogleStorageService.class);

    private static final String METADATA_SUFFIX = ".metadata.properties";
    private static final String BUCKETS_FILE = "buckets.properties";

    private String storageRoot = System.getProperty("java.io.tmpdir") + File.separator + "editor-cloud-storage";
    private String downloadBaseUrl = null;
    private String storageClass = "STANDARD";

    public void setStorageRoot(String storageRoot)
    {
        this.storageRoot = storageRoot;
    }

    public String getStorageRoot()
    {
        return storageRoot;
    }

    public void setDownloadBaseUrl(String downloadBaseUrl)
    {
        this.downloadBaseUrl = downloadBaseUrl;
    }

    public void setStorageClass(String storageClass)
    {
        this.storageClass = storageClass;
    }

    private synchronized Properties buckets() throws IOException
    {
        Properties p = new Properties();
        File f = new File(storageRoot, BUCKETS_FILE);
        if (f.isFile())
        {
            try (InputStream in = new FileInputStream(f))
            {
                p.load(in);
            }
        }
        return p;
    }

    /**
     * The collection's bucket folder: the one created for it, else one named by its cleaned id.
     */
    private File bucket(LunaCollectionId collectionId) throws IOException
    {
        String name = buckets().getProperty(collectionId.toString(), cleanString(collectionId.toString()));
        return new File(storageRoot, name);
    }

    private File object(LunaCollectionId collectionId, String path) throws IOException
    {
        File bucket = bucket(collectionId);
        File f = new File(bucket, path);
        if (!f.getCanonicalPath().startsWith(bucket.getCanonicalPath()))
        {
            throw new IOException("Path outside the bucket: " + path);
        }
        return f;
    }

    public synchronized String createCollectionBucket(LunaCollectionId collectionId, String bucketFolderName, Map<String, String> metaData)
            throws Exception
    {
        String name = cleanString(bucketFolderName);
        File dir = new File(storageRoot, name);
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Cannot create bucket folder " + dir.getAbsolutePath());
        }
        Properties p = buckets();
        p.setProperty(collectionId.toString(), name);
        try (OutputStream out = new FileOutputStream(new File(storageRoot, BUCKETS_FILE)))
        {
            p.store(out, "collection buckets");
        }
        writeMetadata(new File(dir, ".bucket"), metaData);
        return name;
    }

    public Map<Integer, Object> insertIntoBucket(LunaCollectionId collectionId, File file, String destinationPath, Map<String, String> metaData,
            String checksum)
    {
        try
        {
            File target = object(collectionId, destinationPath);
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return describe(target, destinationPath, metaData, checksum);
        }
        catch (IOException e)
        {
            logger.error("Could not store " + file + " at " + destinationPath, e);
            return null;
        }
    }

    /**
     * Checks the stored copy against the checksum given (when one is) and describes it; a copy
     * that does not match is removed and null returned.
     */
    private Map<Integer, Object> describe(File target, String path, Map<String, String> metaData, String checksum) throws IOException
    {
        String crc = ExternalStorageUtil.generate64EncodedCrc32C(target);
        if (checksum != null && !checksum.equals(crc))
        {
            logger.error("Checksum mismatch for " + path + ": expected " + checksum + ", stored " + crc);
            Files.deleteIfExists(target.toPath());
            return null;
        }
        writeMetadata(new File(target.getParentFile(), target.getName() + METADATA_SUFFIX), metaData);
        Map<Integer, Object> result = new HashMap<Integer, Object>();
        result.put(CLOUD_FILE_PATH, path);
        result.put(CLOUD_FILE_CRC32C, crc);
        result.put(CLOUD_FILE_MD5HASH, md5(target));
        result.put(CLOUD_FILE_CREATION_TIME, Long.valueOf(target.lastModified()));
        result.put(CLOUD_FILE_CONTENT_TYPE, Files.probeContentType(target.toPath()));
        result.put(CLOUD_FILE_STORAGE_CLASS, storageClass);
        result.put(CLOUD_FILE_METADATA, metaData == null ? new HashMap<String, String>() : metaData);
        result.put(CLOUD_FILE_SIZE, Long.valueOf(target.length()));
        return result;
    }

    private static void writeMetadata(File f, Map<String, String> metaData) throws IOException
    {
        Properties p = new Properties();
        if (metaData != null)
        {
            for (Map.Entry<String, String> e : metaData.entrySet())
            {
                if (e.getKey() != null && e.getValue() != null)
                {
                    p.setProperty(e.getKey(), e.getValue());
                }
            }
        }
        try (OutputStream out = new FileOutputStream(f))
        {
            p.store(out, null);
        }
    }

    private static String md5(File f) throws IOException
    {
        try (InputStream in = new FileInputStream(f))
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                md.update(buffer, 0, n);
            }
            return Base64.getEncoder().encodeToString(md.digest());
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }

    public void downloadFile(LunaCollectionId collectionId, String filePath, boolean addPasswordPrompt, File destinationFile)
            throws DataAccessException
    {
        try
        {
            File source = object(collectionId, filePath);
            if (!source.isFile())
            {
                throw new DataAccessResourceFailureException("No stored file " + filePath + " for " + collectionId);
            }
            if (destinationFile.getParentFile() != null)
            {
                destinationFile.getParentFile().mkdirs();
            }
            Files.copy(source.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new DataAccessResourceFailureException("Cannot fetch " + filePath, e);
        }
    }

    public String getDownloadUrl(LunaCollectionId collectionId, String filePath)
    {
        try
        {
            if (downloadBaseUrl != null)
            {
                return downloadBaseUrl + (downloadBaseUrl.endsWith("/") ? "" : "/") + bucket(collectionId).getName() + "/" + filePath;
            }
            return object(collectionId, filePath).toURI().toString();
        }
        catch (IOException e)
        {
            logger.error("No address for " + filePath, e);
            return null;
        }
    }

    public boolean deleteFile(LunaCollectionId collectionId, String filePath) throws IOException
    {
        File f = object(collectionId, filePath);
        Files.deleteIfExists(new File(f.getParentFile(), f.getName() + METADATA_SUFFIX).toPath());
        return Files.deleteIfExists(f.toPath());
    }

    public String getCheckSum(LunaCollectionId collectionId, String filePath) throws IOException
    {
        File f = object(collectionId, filePath);
        return f.isFile() ? ExternalStorageUtil.generate64EncodedCrc32C(f) : null;
    }

    /**
     * A name safe as a folder or file name: characters other than letters, digits, ".", "_" and
     * "-" become "_".
     */
    public String cleanString(String name)
    {
        return name == null ? null : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public Map<Integer, Object> copyFile(LunaCollectionId collectionId, String sourcePath, LunaCollectionId destinationCollectionId,
            String destinationPath, Map<String, String> metaData, String checksum)
    {
        try
        {
            File source = object(collectionId, sourcePath);
            File target = object(destinationCollectionId, destinationPath);
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return describe(target, destinationPath, metaData, checksum);
        }
        catch (IOException e)
        {
            logger.error("Could not copy " + sourcePath + " to " + destinationPath, e);
            return null;
        }
    }
}
