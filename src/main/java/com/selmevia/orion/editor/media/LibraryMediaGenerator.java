package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;

import com.talrabex.insight.server.ImageFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Makes the editor's media of a batch's uploaded files: each file gets a media id of its collection,
 * is kept as the media's source (resolution size 101, as exports name it) in the batch's LPS folder
 * under the base media folder, served from the base media URL, and its batch element is tied to the
 * media. The media processor (at the media processor URL) keeps the file too and makes its derived
 * resolutions; it also rebuilds the search text of books. Supplementary files are kept beside the
 * media's source. Book archives and resolution files made elsewhere are work of a media processor
 * this editor does not call; those members say so.
 */
public class LibraryMediaGenerator implements MediaGeneratorDAO {
    private static final Logger logger = Logger.getLogger(LibraryMediaGenerator.class);

    /** The resolution size of a media's source file. */
    public static final int SOURCE_SIZE = 101;
    private static final int IMAGE_MEDIA_TYPE = 1;

    private final MediaBatchService batchService = new MediaBatchService();
    private String baseMediaDir = null;
    private String baseMediaURL = null;
    private String mediaProcessorUrl = null;
    private final String supportedUploadFormats = "jpg,jpeg,png,gif,tif,tiff";

    public void initialize() {
        new File(baseMediaDir).mkdirs();
    }

    public int generateBatchId(String collectionId) {
        throw new UnsupportedOperationException("batch ids come from the batch table");
    }

    public long generateMediaId(String collectionId) {
        return CollectionService.generateNextEntityId(new LunaCollectionId(collectionId), Template.entityType.Media.toString());
    }

    public String getBaseMediaDir() {
        return baseMediaDir;
    }

    public String getBaseMediaURL() {
        return baseMediaURL;
    }

    public void setBaseMediaDir(String dir) {
        this.baseMediaDir = dir;
    }

    public void setBaseMediaURL(String baseURL) {
        this.baseMediaURL = baseURL;
    }

    public void setMediaProcessorUrl(String mediaProcessorUrl) {
        this.mediaProcessorUrl = mediaProcessorUrl;
    }

    public String getSupportedUploadFormats() {
        return supportedUploadFormats;
    }

    public List<MediaVo> processBatchMedia(Collection collection, MediaBatch batch, List<File> files) {
        if (batch == null || files == null) {
            return Collections.emptyList();
        }
        List<MediaVo> medias = new ArrayList<MediaVo>();
        LunaCollectionId lcid = collection.getId();
        File dir = new File(baseMediaDir, batch.getLps().getLpsValue());
        dir.mkdirs();
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                long mediaId = generateMediaId(lcid.toString());
                Media media = new Media(lcid, mediaId, IMAGE_MEDIA_TYPE, batch.getLps(), file.getName());
                media.setBatchId(batch.getBatchId());
                BufferedImage image = ImageIO.read(file);
                List<ImageResFile> sizes = new ArrayList<ImageResFile>();
                sizes.add(new ImageResFile(1, file.getName(), SOURCE_SIZE, FilenameUtils.getExtension(file.getName()).toUpperCase(),
                        image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight(), baseMediaURL, IMAGE_MEDIA_TYPE));
                JSONArray derived = JSONArray.fromObject(post("process?mediafile="
                        + URLEncoder.encode(batch.getLps().getLpsValue() + "/" + file.getName(), "UTF-8"), file));
                for (int i = 0; i < derived.size(); i++) {
                    JSONObject d = derived.getJSONObject(i);
                    sizes.add(new ImageResFile(1, d.getString("fileName"), d.getInt("resolutionSize"), d.getString("format"), d.getInt("width"),
                            d.getInt("height"), d.getString("url"), IMAGE_MEDIA_TYPE));
                }
                media.setImageFiles(sizes);

                MediaBatchElement element = batch.getBatchElementByName(file.getName());
                if (element != null) {
                    element.setMedia(media);
                    batchService.updateBatchElement(batch, element);
                }
                MediaVo vo = new MediaVo(media);
                vo.setBatchId(batch.getBatchId());
                medias.add(vo);
            }
            catch (Exception e) {
                logger.error("Could not make a media of " + file, e);
            }
        }
        return medias;
    }

    /**
     * Keeps each supplementary file in the media's LPS folder, below "SUPPL/" and the base name of
     * the media's file.
     */
    public void processSupplMedia(Collection collection, MediaBatch batch, List<File> files, MediaVo mediaVo) {
        String type = MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString();
        File dir = new File(new File(new File(baseMediaDir, mediaVo.getLpsValue()), type), FilenameUtils.getBaseName(mediaVo.getFileName()));
        dir.mkdirs();
        for (File file : files) {
            try {
                Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e) {
                logger.error("Could not keep the supplementary file " + file + " of media " + mediaVo.getId(), e);
            }
        }
    }

    public Media addMediaFilesData(MediaBatch batchMedia, List<ImageFile> files) throws Exception {
        throw new UnsupportedOperationException("resolution files need a media processor");
    }

    public List<MediaVo> generateEditorMedia(MediaBatch batch) {
        throw new UnsupportedOperationException("resolution files need a media processor");
    }

    public List<MediaVo> generateEditorMedia(MediaBatch batch, List<JSONObject> receiptJsons) {
        throw new UnsupportedOperationException("resolution files need a media processor");
    }

    /**
     * Has the media processor rebuild the search text of each book folder (e.g. "BOOK/12/book1").
     */
    public void processBookTextOnly(Collection collection, List<String> fileNames) {
        for (String dir : fileNames) {
            try {
                logger.info("Book text of " + dir + " in " + collection.getId() + ": "
                        + post("booktext?dir=" + URLEncoder.encode(dir, "UTF-8"), null));
            }
            catch (Exception e) {
                logger.error("Could not rebuild the book text of " + dir + " in " + collection.getId(), e);
            }
        }
    }

    /** Posts the file (or nothing) to the media processor's command; returns its answer. */
    private String post(String command, File file) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(mediaProcessorUrl + "/" + command).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            if (file != null) {
                Files.copy(file.toPath(), out);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
