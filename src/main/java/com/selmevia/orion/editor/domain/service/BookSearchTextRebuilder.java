/*
 * Finds every book-type media record in a collection, turns each record's size-3 URL into a
 * relative BOOK directory, and hands that list to the media generator to regenerate only the book
 * text. rebuildBooks works on one collection or, when rebuildAll is set, on every non-default
 * collection in name order. Searches and record reads use the inherited Editor methods. The
 * lookups log their failures instead of throwing, so a bad record gives fewer directories rather
 * than stopping the run.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.media.MediaServiceFacade;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Looks up the book media in one or all collections and rebuilds their book text.
 */
public class BookSearchTextRebuilder extends Editor {
    private static final Logger logger = Logger.getLogger(BookSearchTextRebuilder.class);

    /**
     * When true, rebuildBooks ignores its collection argument and walks all collections.
     */
    private boolean rebuildAll = false;


    public BookSearchTextRebuilder() {
        // empty constructor for setters
    }

    /**
     * Does no work; rebuilding happens only when rebuildBooks is called.
     */
    @Override
    public void initialize() {

    }

    /**
     * Lookup all the books in the collection (or in every collection when rebuildAll is set) and rebuild their text.
     *
     * @param lunaCollection
     */
    public void rebuildBooks(Collection lunaCollection, User user) {
        if (rebuildAll) {
            fixAllBooks(user);
        } else {
            fixBooks(lunaCollection, user);
        }

    }

    //rebuild books in all collections

    private void fixAllBooks(User user) {

        // Prefers the cached collection list; only when that is null are the map values from the
        // media service facade copied.
        List<Collection> collectionList = getCollectionCache();
        if ((collectionList == null) && (MediaServiceFacade.getInstance().getAllCollections() != null)) {
            collectionList = new ArrayList<>(MediaServiceFacade.getInstance().getAllCollections().values());
        }

        if ((collectionList != null) && !collectionList.isEmpty()) {
            // Sorting fixes the processing order by collection name.
            CollectionUtil.sortCollectionByName(collectionList);


            for (Collection lunaCollection : collectionList) {
                // ignore default collection
                if (lunaCollection.isDefault()) {
                    continue;
                }
                fixBooks(lunaCollection, user);
            }


        }

    }

    private void fixBooks(Collection lunaCollection, User user) {
        // The directory list may be empty; it is passed on regardless.
        List<String> bookDirs = getBookListByCollection(lunaCollection, user);
        getMediaGenerator().processBookTextOnly(lunaCollection, bookDirs);
    }

    /**
     * Builds BOOK-relative directories from each book's size-3 URL. For lps ABC and URL
     * x/ABC/2020/b1/p1.jpg, the text after ABC is /2020/b1/p1.jpg and its parent is /2020/b1,
     * giving BOOK/ABC/2020/b1 with a slash separator.
     */
    private List<String> getBookListByCollection(Collection lunaCollection, User user) {

        List<String> bookDirList = new ArrayList<>();
        try {
            Set<String> bookIds = findAllBookMedias(lunaCollection.getId(), user);
            if (bookIds != null && !bookIds.isEmpty()) {
                String lps, path;
                for (String id : bookIds) {
                    MediaVo media = getMediaXml(lunaCollection.getId(), id, true);
                    if (media != null) {
                        // A record without a size-3 URL cannot give a directory, so it is skipped
                        // with an error log.
                        if (media.getUrlSize(3) == null) {
                            logger.error("Book url is not available for media ID: " + media.getId());
                            continue;
                        }
                        try {
                            lps = media.getLpsValue();
                            // Takes the text after the first occurrence of the lps value. A path
                            // with no parent directory makes getParent return null, and the
                            // resulting exception is logged below.
                            path = media.getUrlSize(3).substring(media.getUrlSize(3).indexOf(media.getLpsValue()) + media.getLpsValue().length());
                            bookDirList.add("BOOK" + File.separator + lps + (new File(path)).getParent().toString());
                        } catch (Exception e) {
                            logger.error("Could not get book directory for media ID: " + media.getId(), e);
                        }
                    }

                }
            }
        } catch (Exception e) {
            // Any other failure stops the loop, and the directories gathered so far are still returned.
            logger.error("Could not get book list", e);
        }
        return bookDirList;

    }


    /**
     * Returns the media IDs of book records, asking the search only for the media-ID field, with
     * duplicates collapsing in the HashSet. Returns null when the search returns null or fails,
     * and an empty set when no book is found.
     */
    private Set<String> findAllBookMedias(LunaCollectionId lunaCollectionId, User user) {
        Set<String> bookMediaIds = null;
        List<String> fields = new ArrayList<>();
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        SearchResponseDAO results;
        try {
            // media type 7 is a book
            results = findRecords(lunaCollectionId, null, null, MediaVo.INDEX_FIELD.MEDIA_TYPE.toString() + ": " + MediaVo.BOOK_MEDIA_TYPE, fields, null, null, 0, -1, user);
            if (results != null) {
                bookMediaIds = new HashSet<>();
                int n = results.size();
                for (int i = 0; i < n; i++) {
                    // Each result holds its field values as a list; only the first media-ID value
                    // is used.
                    String mediaId = (String) ((List) results.getResults(i).get(SearchDAO.INTERNAL._MEDIAID.toString())).get(0);
                    bookMediaIds.add(mediaId);
                }
            }
        } catch (Exception e) {
            logger.error("Error while searching for books", e);
        }

        return bookMediaIds;

    }


    public boolean isRebuildAll() {
        return rebuildAll;
    }

    public void setRebuildAll(boolean rebuildAll) {
        this.rebuildAll = rebuildAll;
    }
}
