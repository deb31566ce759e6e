package com.selmevia.insight.core.domain.iiif;

import de.digitalcollections.iiif.model.image.ImageApiSelector;
import de.digitalcollections.iiif.model.image.ResolvingException;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

public class IipImageApiSelector extends ImageApiSelector {

    public static String IIP_IMAGE_PREFIX = "?IIIF=";

    /**
     * Parse ImageApiUri into divided ImageApiSelector. It supports two types of api
     * http://host.example/ id/full/full/0/default.jpg and http://host.example/ id?IIIF=full/ full/0/default.jpg
     *
     * @param imageApiUri imageApi URI
     * @return
     * @throws ResolvingException if imageApiURI parsing throws exception for request
     */
    public static ImageApiSelector fromImageApiUri(URI imageApiUri) throws ResolvingException {
        // Matched anywhere in the full URI string; only the text after the first occurrence is
        // parsed.
        if (imageApiUri.toString().contains(IIP_IMAGE_PREFIX)) {
            // <server-context-path>?IIIF=<id>/<region>/<size>/<rotation>/<quality>.<format>
            return fromString(StringUtils.substringAfter(imageApiUri.toString(), IIP_IMAGE_PREFIX));
        }
        else {
            // Only the path is parsed here; query and fragment are ignored.
            return fromString(imageApiUri.getPath());
        }
    }

    /**
     * Return baseUri + ImageApiSelector
     *
     * @param baseUri base URI
     * @return
     */
    public URI asImageApiUri(URI baseUri) {
        // Plain string concatenation: no slash is added or removed between baseUri and the
        // selector string.
        return URI.create(baseUri.toString() + this.toString());
    }

}
