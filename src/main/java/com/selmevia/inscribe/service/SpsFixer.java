/*
 * Adds a missing BOOK sps to a collection for sps numbers 1 and 2, deriving its URL from that
 * number's JPEG sps and saving through CollectionService after each addition.
 */
package com.selmevia.inscribe.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Sps;

import org.apache.commons.lang.StringUtils;

public class SpsFixer {
    private static boolean addCollectionBookSps(Collection collection, int spsnum) {
        Sps book3Sps = collection.getSps(spsnum, "BOOK", 7, 3);
        String image0SpsUrl = collection.getSpsUrl(spsnum, "JPEG", 1, 0);

        if (StringUtils.isNotEmpty(image0SpsUrl)
            && (book3Sps == null || StringUtils.isEmpty(book3Sps.getUrl()))) {
            // Keeps the URL up to and including the first '?' and appends the BOOK parameter, so
            // "base?x=1" becomes "base?mediafile=BOOK"; with no '?', indexOf gives -1 and only
            // "mediafile=BOOK" remains.
            image0SpsUrl = image0SpsUrl.substring(0, image0SpsUrl.indexOf("?") + 1) + "mediafile=BOOK";
            collection.addSps(new Sps(3, 7, "BOOK", image0SpsUrl, spsnum));
            CollectionService.updateSps(collection);
            return true;
        }
        return false;
    }

    public static boolean addCollectionBookSps(Collection collection) {
        boolean spsUpdated = addCollectionBookSps(collection, 1);
        // The call sits left of || so it runs even when the first call already returned true.
        spsUpdated = addCollectionBookSps(collection, 2) || spsUpdated;
        return spsUpdated;
    }
}
