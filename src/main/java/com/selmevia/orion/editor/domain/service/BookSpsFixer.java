/*
 * Shortens the size-3 file name stored in every book media record to its last two path segments,
 * after removing the matching collection book sps URL. When fixBookSps is set, initialize walks
 * all non-default collections in name order. For each one it adds the collection book sps, builds
 * a user from the schema's creator, searches for book media IDs and rewrites each record. A
 * rewritten record is saved and reindexed at once, and one index commit follows for each
 * collection that has books. Errors are logged per record or per collection, so the run carries
 * on.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Sps;
import com.selmevia.inscribe.service.SpsFixer;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Looks up all the book media in each collection and fixes their book sps url.
 */
public class BookSpsFixer extends Editor {
    private static final Logger logger = Logger.getLogger(BookSpsFixer.class);

    /**
     * Defaults to false; the repair starts only when it is set.
     */
    private boolean fixBookSps;


    public BookSpsFixer() {
        // empty constructor for setters
    }

    @Override
    public void initialize() {
        // The whole library repair runs inside initialize, so setFixBookSps must be called before
        // it.
        if (fixBookSps) {
            fixbBooksUrlInLibrary();

        }

    }

    //fix book sps in all collections

    public void fixbBooksUrlInLibrary() {

        List<Collection> collectionList = getCollectionCache();
        if ((collectionList == null) && (MediaServiceFacade.getInstance().getAllCollections() != null)) {
            collectionList = new ArrayList<>(MediaServiceFacade.getInstance().getAllCollections().values());
        }

        if ((collectionList != null) && !collectionList.isEmpty()) {
            CollectionUtil.sortCollectionByName(collectionList);


            for (Collection lunaCollection : collectionList) {
                // ignore default collection
                if (lunaCollection.isDefault()) {
                    continue;
                }
                // Each collection has its own try, so a failure in one is logged and the next is
                // still processed.
                try {
                    //add the collection book sps
                    SpsFixer.addCollectionBookSps(lunaCollection);

                    //build a user object
                    Schema schema = getSchema(lunaCollection.getId());
                    // Only the creator name from the schema goes into this user, which serves just
                    // the book search; a null schema throws and is logged below.
                    String owner = CollectionTools.getCreator(schema.getDocument());
                    User user = new User();
                    user.setUsername(owner);

                    //get all books IDs
                    Set<String> bookIds = findAllBookMedias(lunaCollection, user);
                    if (bookIds != null && !bookIds.isEmpty()) {
                        updateSpsInRepository(lunaCollection, bookIds);
                    }

                } catch (Exception e) {
                    logger.error("Failed indexing collection " + lunaCollection.getId(), e);
                }


            }
        }

    }

    /**
     * Works like the text rebuilder's search but without paging arguments. Returns book media IDs:
     * null if the search returns null or fails, otherwise a possibly empty set.
     */
    private Set<String> findAllBookMedias(Collection lunaCollection, User user) {
        Set<String> bookMediaIds = null;
        List<String> fields = new ArrayList<>();
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        SearchResponseDAO results;
        try {
            // media type 7 is a book
            results = findRecords(lunaCollection.getId(), null, null, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString() + ": " + MediaVo.BOOK_MEDIA_TYPE, fields, null, null, user);
            if (results != null) {
                bookMediaIds = new HashSet<>();
                int n = results.size();
                for (int i = 0; i < n; i++) {
                    String mediaId = (String) ((List) results.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
                    bookMediaIds.add(mediaId);
                }
            }
        } catch (Exception e) {
            logger.error("Error while searching for books", e);
        }

        return bookMediaIds;

    }

    /**
     * Rewrites each book's size-3 mediaInfo in place, saves the record and reindexes it
     * immediately, with one index commit after all IDs. A failure on one ID is logged and the loop
     * moves on.
     */
    private void updateSpsInRepository(Collection lunaCollection, Set<String> bookMediaIds) {


        List<MediaVo> bookMediaList = new ArrayList<MediaVo>();

        for (String mediaId : bookMediaIds) {
            try {
                // Reads with the false flag first and falls back to true only on null; a record
                // found by neither is skipped.
                MediaVo bookMedia = getMediaXml(lunaCollection.getId(), mediaId, false);

                if (bookMedia == null) {
                    bookMedia = getMediaXml(lunaCollection.getId(), mediaId, true);
                }

                if (bookMedia == null) {
                    continue;
                }

                //get the lps dir
                String lpsDir = bookMedia.getLpsValue();

                //get the media info of resolution size 3
                Node resInfo = bookMedia.getDocument().selectSingleNode("//descendant-or-self::mediaInfo[resolutionSize=3]");
                // Only the mediaInfo entry whose resolutionSize is 3 is changed; a record without
                // one is left alone.
                if (resInfo == null) {
                    continue;
                }

                //get the spsNum
                Node spsNumNode = ((Element) resInfo).element("spsNum");
                // Defaults to 1 when the element is missing or its text is not an integer; the
                // value is written back below once a sps matches.
                int spsNum = 1;
                if (spsNumNode != null) {
                    try {
                        spsNum = Integer.parseInt(spsNumNode.getText());
                    } catch (Exception e) {
                        //ignore
                    }
                }


                //get the filename
                String bookUrl = ((Element) resInfo).element("fileName").getText();
                String filename = null;

                //find the collection sps that matches it
                for (Sps sps : lunaCollection.getSpsMap().values()) {
                    // Only book sps entries at resolution 3 whose non-empty URL prefixes the
                    // stored file name are used; that prefix is cut off first.
                    if ((sps.getMediaType() == MediaVo.BOOK_MEDIA_TYPE) && (sps.getResolutionSize() == 3)) {
                        String spsUrl = sps.getUrl();
                        if (StringUtils.isNotEmpty(spsUrl) && bookUrl.startsWith(spsUrl)) {
                            bookUrl = bookUrl.substring(spsUrl.length());

                            //remove the query string if any
                            int indexOfUrlParam = bookUrl.indexOf("?");
                            int indexOfAmpersand = bookUrl.indexOf("&");
                            if (indexOfUrlParam == -1) {
                                indexOfUrlParam = indexOfAmpersand;
                            }

                            if (indexOfUrlParam != -1) {
                                bookUrl = bookUrl.substring(0, indexOfUrlParam);
                            }

                            //get better path if possible
                            if (StringUtils.isNotEmpty(lpsDir)) {
                                // If the lps value occurs, everything up to it plus one following
                                // separator character is dropped, so ABC/2020/b1/p1.jpg with lps
                                // ABC becomes 2020/b1/p1.jpg.
                                int lpsIndex = bookUrl.indexOf(lpsDir);
                                if (lpsIndex != -1) {
                                    bookUrl = bookUrl.substring(lpsIndex + lpsDir.length() + 1);

                                }
                            }

                            //keep only the last two path segments
                            int fileNameIndex = bookUrl.lastIndexOf("/");
                            fileNameIndex = bookUrl.lastIndexOf("/", fileNameIndex - 1);
                            filename = bookUrl.substring(fileNameIndex + 1);

                            //save it
                            //change the spsNum and fileName
                            if (spsNumNode == null) {
                                spsNumNode = ((Element) resInfo).addElement("spsNum");
                            }
                            spsNumNode.setText(String.valueOf(spsNum));
                            ((Element) resInfo).element("fileName").setText(filename);

                            //save into storage
                            User user = new User();
                            String owner = bookMedia.getOwner();
                            try {
                                if (StringUtils.isNotEmpty(owner)) {
                                    user.setId(Integer.parseInt(owner));
                                }
                            } catch (NumberFormatException e) {
                                logger.error("Error while getting the owner id", e);
                            }

                            //save the record
                            getRepository().saveRecord(lunaCollection.getId(), Template.entityType.Media, mediaId, bookMedia.getDocument(), user, bookMedia.getCommit());

                            //update records in solr
                            bookMediaList.add(bookMedia);
                            updateMediasInSolr(lunaCollection.getId(), bookMediaList, user, false);

                            //clear the list
                            bookMediaList.clear();
                        }
                    }
                }


            } catch (Exception e) {
                logger.error("Error while fixing the book sps url for mediaId" + mediaId, e);
            }
        }

        //commit to solr
        commitIndex();
    }

    public boolean isFixBookSps() {
        return fixBookSps;
    }

    public void setFixBookSps(boolean fixBookSps) {
        this.fixBookSps = fixBookSps;
    }
}
