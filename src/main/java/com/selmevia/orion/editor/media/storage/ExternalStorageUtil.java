package com.selmevia.orion.editor.media.storage;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.media.ExternalStorageDAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.zip.CRC32C;

/**
 * Helpers for files kept in external storage: their CRC32C checksum and where they go in a
 * collection's bucket.
 */
public class ExternalStorageUtil
{
    /**
     * The CRC32C of the file's content as 4 big-endian bytes, Base64-encoded (the form cloud
     * storage reports checksums in).
     */
    public static String generate64EncodedCrc32C(File file) throws IOException
    {
        CRC32C crc = new CRC32C();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file))
        {
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                crc.update(buffer, 0, n);
            }
        }
        byte[] value = ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * The path of a file in the collection's bucket: the folder names, then the file name, each
     * cleaned by the storage, joined with "/" (e.g. "SUPPL/12/page01/notes.pdf").
     */
    public static String getStoragePath(LunaCollectionId collectionId, String[] folders, String fileName, ExternalStorageDAO storage)
    {
        StringBuilder sb = new StringBuilder();
        if (folders != null)
        {
            for (String folder : folders)
            {
                if (folder != null && folder.length() > 0)
                {
                    sb.append(storage.cleanString(folder)).append('/');
                }
            }
        }
        sb.append(storage.cleanString(fileName));
        return sb.toString();
    }
}
