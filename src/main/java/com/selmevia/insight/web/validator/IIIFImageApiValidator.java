/*
 * Validates the six parts of an IIIF image request in a fixed order, identifier first and format
 * last, so a request with several bad parts is reported by the earliest one. Each check is a
 * full-string regular expression match, and rotation also gets a numeric bound.
 */
package com.selmevia.insight.web.validator;

import com.selmevia.insight.core.dao.exceptions.IIIFException;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.util.regex.Pattern;

/**
 * Checks the parts of an IIIF Image API request
 * ({identifier}/{region}/{size}/{rotation}/{quality}.{format}) and names the first bad part in an
 * IIIFException.
 */
public class IIIFImageApiValidator {

    /**
     * An integer or a decimal with digits on both sides of the point, e.g. 12 or 12.5 but not .5
     * or 12.
     */
    private static final String NUMBER = "\\d+(\\.\\d+)?";

    private static final Pattern REGION = Pattern.compile(
            "full|square|\\d+,\\d+,\\d+,\\d+|pct:" + NUMBER + "," + NUMBER + "," + NUMBER + "," + NUMBER);

    /**
     * Accepts sizes like "200,", ",150", "!200,150" or "pct:50".
     */
    private static final Pattern SIZE = Pattern.compile("full|max|\\d+,|,\\d+|pct:" + NUMBER + "|!?\\d+,\\d+");

    private static final Pattern ROTATION = Pattern.compile("!?" + NUMBER);

    private static final Pattern QUALITY = Pattern.compile("default|color|gray|bitonal|native");

    private static final Pattern FORMAT = Pattern.compile("jpg|tif|png|gif|jp2|pdf|webp");

    /**
     * @return true if the identifier is a media id (collection~collection~collection~object~media)
     */
    public static boolean validateIdentifer(String identifier) {
        return InsightCoreUtils.isValidLunaMediaIdFormat(identifier);
    }

    public static void validate(String identifier, String region, String size, String rotation, String quality,
            String format) {
        if (!validateIdentifer(identifier)) {
            throw new IIIFException(IIIFException.IIIF_ERROR_IDENTIFIER_INVALID);
        }
        if (!matches(REGION, region)) {
            throw new IIIFException(IIIFException.IIIF_ERROR_INVALID_REGION);
        }
        if (!matches(SIZE, size)) {
            throw new IIIFException(IIIFException.IIIF_ERROR_INVALID_SIZE);
        }
        // The pattern is matched first, so parseDouble only sees digits with at most one point;
        // "!90" strips to 90 and passes, "400" is rejected.
        if (!matches(ROTATION, rotation) || Double.parseDouble(rotation.replace("!", "")) > 360) {
            throw new IIIFException(IIIFException.IIIF_ERROR_INVALID_ROTATION);
        }
        if (!matches(QUALITY, quality)) {
            throw new IIIFException(IIIFException.IIIF_ERROR_INVALID_QUALITY);
        }
        if (!matches(FORMAT, format)) {
            throw new IIIFException(IIIFException.IIIF_ERROR_INVALID_FORMAT);
        }
    }

    private static boolean matches(Pattern pattern, String value) {
        // A null part fails its check rather than throwing.
        return value != null && pattern.matcher(value).matches();
    }
}
