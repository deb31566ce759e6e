package com.selmevia.insight.web;

import com.selmevia.insight.core.dao.jdbc.JdbcCollectionDao;
import com.selmevia.insight.core.dao.legacy.LegacyMediaFieldDao;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Test media for the viewer, made as the program makes it: a collection saved through the viewer's
 * collection and field DAOs, readable by the anonymous default credentials (id 1) and the signed-in default (id 2, export allowed), and its media
 * indexed into the private Solr core through the publisher's SolrMediaDAO; then the viewer's caches
 * are reset (InsightFacade.resetLunaCaches), as after a publish. Each media's image sizes point at a
 * tiny JPEG served on 127.0.0.1 by this class.
 *
 * <pre>
 * Fixture f = ViewerFixtures.collection(context, "River", 2);   // two media: "River 1", "River 2"
 * ... f.mediaIds.get(0), f.collection.getId() ...
 * f.remove();                                                   // rows, documents and caches gone
 * </pre>
 */
public final class ViewerFixtures {

    /** institution id of every test collection */
    public static final String INSTITUTION = "VIEWTEST";
    /** field names of the test collection (Solr fields of the same names) */
    public static final String TITLE = "title", SUBJECT = "subject", DESCRIPTION = "description";

    private static final AtomicInteger sequence = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 10);
    private static HttpServer imageServer;
    private static byte[] jpeg;
    private static volatile String lastImageRequest;

    private ViewerFixtures() {
    }

    /** A collection of a unique id, with media titled "label 1" .. "label n", subject "Testing". */
    public static synchronized Fixture collection(ApplicationContext context, String label, int media) throws Exception {
        int number = sequence.incrementAndGet();
        Fixture f = new Fixture(context);
        MediaCollection mc = new MediaCollection();
        mc.setInstitutionId(INSTITUTION);
        mc.setCollectionId(String.valueOf(number));
        mc.setUniqueCollectionId(number);
        mc.setId(INSTITUTION + "~" + number + "~" + number);
        mc.setCollectionName(label);
        mc.setAbbreviatedName(label);
        mc.setCollectionType("legacy");
        mc.setStandardName("Default");
        ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
        ecp.setCollectionId(mc.getId());
        ecp.setTheme("spring");
        mc.setExtendedCollectionProperties(ecp);
        context.getBean("mediaCollectionDao", JdbcCollectionDao.class).saveMediaCollection(mc);
        f.collection = mc;

        List<MediaField> fields = Arrays.asList(field(mc, 1, TITLE, "Title", true), field(mc, 2, SUBJECT, "Subject", false),
                field(mc, 3, DESCRIPTION, "Description", false));
        context.getBean("legacyMediaFieldDao", LegacyMediaFieldDao.class).saveMediaFields(fields, mc);
        for (int credentials = 1; credentials <= 2; credentials++) {
            f.jdbc.update("INSERT INTO CREDENTIALCOLLECTIONMAP (credentialId, collectionId, maxResolution, maxExportResolution,"
                    + " annotationEnabled) VALUES (?, ?, 8, 8, 1)", credentials, mc.getId());
        }
        for (MediaField mf : fields) {
            // each field is also its Dublin Core element (OAI-PMH oai_dc records)
            f.jdbc.update("INSERT INTO MEDIAFIELDRELATIONS (destFieldName, destStandardId, sourceFieldName, sourceStandardId)"
                    + " SELECT ?, STANDARDID, ?, ? FROM MEDIAFIELDSTANDARDS WHERE STANDARDNAME = 'DUBLIN CORE'",
                    mf.getFieldName(), mf.getFieldName(), mc.getId());
        }

        String images = imageServer();
        for (int i = 1; i <= media; i++) {
            PublisherMedia pm = new PublisherMedia();
            pm.setInstitutionId(INSTITUTION);
            pm.setCollectionId(number);
            pm.setUniqueCollectionId(number);
            pm.setObjectId(number * 100L + i);
            pm.setMediaId(number * 100L + i);
            pm.setField("mediaType", "IMAGE");
            pm.setField("displayTitle", label + " " + i);
            pm.setField(TITLE, label + " " + i);
            pm.setField(SUBJECT, "Testing");
            pm.setField(DESCRIPTION, "A test image of " + label.toLowerCase() + " number " + i);
            pm.addField("_luna_what", label + " " + i); // the w4 facets (browse by category and title)
            pm.addField("_luna_what", "Testing");
            for (String searchable : new String[] {TITLE, SUBJECT, DESCRIPTION}) {
                // the values of searchable fields, as the publisher copies them (LuceneDocumentFactory)
                pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, pm.getFieldValue(searchable));
            }
            for (int size = 0; size <= 4; size++) {
                pm.setField("urlSize" + size, images + "/" + size + "/" + pm.id().replace('~', '_') + ".jpg");
                pm.setField("_luna_media_width_" + size, 16);
                pm.setField("_luna_media_height_" + size, 12);
                pm.setField("_luna_media_format_" + size, 0); // JPEG
                pm.setField("_luna_resolutionSize_" + size, size);
            }
            pm.setField("urlSource", images + "/source/" + pm.id().replace('~', '_') + ".jpg");
            f.media.add(pm);
            f.mediaIds.add(pm.id());
        }
        f.solr.save(f.media);
        f.solr.getSolrServerAdapter().commit();
        f.resetCaches();
        return f;
    }

    /**
     * The model of a request's page after checking that it answered 200 with the named view (MockMvc's
     * view().name(..) needs hamcrest, which the test class path lacks).
     */
    public static Map<String, Object> model(ResultActions result, String viewName) throws Exception {
        MvcResult r = result.andReturn();
        if (r.getResponse().getStatus() != 200 || r.getModelAndView() == null
                || !viewName.equals(r.getModelAndView().getViewName())) {
            throw new AssertionError("expected view " + viewName + " (200), got " + r.getResponse().getStatus() + " "
                    + (r.getModelAndView() == null ? "no view" : r.getModelAndView().getViewName()));
        }
        return r.getModelAndView().getModel();
    }

    private static MediaField field(MediaCollection mc, int order, String name, String displayName, boolean title) {
        MediaField mf = new MediaField();
        mf.setInstitutionId(mc.getInstitutionId());
        mf.setCollectionId(Integer.parseInt(mc.getCollectionId()));
        mf.setUniqueCollectionId(mc.getUniqueCollectionId());
        mf.setFieldId(order);
        mf.setFieldName(name);
        mf.setDisplayName(displayName);
        mf.setDisplayOrder(order);
        mf.setDisplayTitleField(title);
        mf.setPreviewField(title);
        mf.setSearchable(true);
        mf.setSortable(true);
        mf.setFacetField(!title);
        mf.setFacetFieldOrder(order);
        mf.setSummaryDescriptionField(DESCRIPTION.equals(name));
        return mf;
    }

    /** Base URL of a server on 127.0.0.1 that answers every GET with the same 16x12 JPEG (it ignores region and size parameters). */
    public static synchronized String imageServer() throws Exception {
        if (imageServer == null) {
            jpeg = jpeg(16, 12);
            imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            imageServer.createContext("/", exchange -> {
                lastImageRequest = exchange.getRequestURI().toString();
                exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(200, jpeg.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(jpeg);
                }
            });
            imageServer.start();
        }
        return "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/images";
    }

    /** Path and query of the last request the image server answered (what the viewer relayed). */
    public static String lastImageRequest() {
        return lastImageRequest;
    }

    /** A JPEG of the given size (red left half, blue right half). */
    public static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width / 2, height);
        g.setColor(Color.BLUE);
        g.fillRect(width / 2, 0, width - width / 2, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A collection made by {@link ViewerFixtures#collection}; {@link #remove()} takes it away again. */
    public static final class Fixture {
        public MediaCollection collection;
        /** Luna media ids (institution~collection~uniqueCollection~object~media) */
        public final List<String> mediaIds = new ArrayList<>();
        public final List<PublisherMedia> media = new ArrayList<>();
        public final List<MediaGroup> groups = new ArrayList<>();
        final ApplicationContext context;
        final JdbcTemplate jdbc;
        final SolrMediaDAO solr;

        Fixture(ApplicationContext context) {
            this.context = context;
            this.jdbc = new JdbcTemplate(context.getBean(DataSource.class));
            this.solr = context.getBean("solrMediaDAO", SolrMediaDAO.class);
        }

        /**
         * A publicly viewable group (no password, owner id 0 unless given) of this fixture's media, saved through
         * insight.saveMediaGroup; remove() deletes it.
         */
        public MediaGroup group(String name, int ownerId) {
            MediaGroup group = new MediaGroup();
            group.setDisplayName(name);
            group.setDescription("Test group " + name);
            group.setPubliclyViewable(true);
            group.setUserId(ownerId);
            group.setMediaIds(new ArrayList<Object>(mediaIds));
            context.getBean("insight", InsightFacade.class).saveMediaGroup(group);
            groups.add(group);
            return group;
        }

        /** Resets the viewer's collection, field, media and credentials caches. */
        public void resetCaches() {
            for (InsightFacade insight : context.getBeansOfType(InsightFacade.class).values()) {
                insight.resetLunaCaches();
            }
        }

        public void remove() {
            for (MediaGroup group : groups) {
                jdbc.update("DELETE FROM MEDIAGROUPMEDIAMAP WHERE mediaGroupId = ?", group.getId());
                jdbc.update("DELETE FROM MEDIAGROUPS WHERE id = ?", group.getId());
            }
            if (!media.isEmpty()) {
                solr.delete(media);
                solr.getSolrServerAdapter().commit();
            }
            jdbc.update("DELETE FROM CREDENTIALCOLLECTIONMAP WHERE collectionId = ?", collection.getId());
            jdbc.update("DELETE FROM MEDIAFIELDRELATIONS WHERE sourceStandardId = ?", collection.getId());
            context.getBean("legacyMediaFieldDao", LegacyMediaFieldDao.class).deleteMediaFields(collection);
            context.getBean("mediaCollectionDao", JdbcCollectionDao.class).deleteMediaCollection(collection);
            resetCaches();
        }
    }
}
