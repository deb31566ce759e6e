/*
 * Groups the shared constants for media batch elements: element processing statuses, "no value"
 * markers, image file extensions, SID size thresholds, whole-batch statuses and cloud-upload
 * states. It also includes an enum of element types with a string test. Element statuses and batch
 * statuses reuse the same small integers: 1 is both PROCESSED_SUCCESS and PROCESSING. A stored
 * number's meaning therefore depends on which field holds it.
 */
package com.selmevia.inscribe.domain;

import org.apache.commons.lang.StringUtils;

public interface MediaBatchElementConstants {

    /**
     * These element status codes are stored in MediaBatchElement.elementStatus, which starts at
     * NOT_PROCESSED.
     */
    public static final int NOT_PROCESSED = 0;
    public static final int PROCESSED_SUCCESS = 1;
    public static final int PROCESSED_ERROR = 2;
    public static final int PUBLISHED = 3;
    public static final int LINKING_ATTEMPTED = 4;
    /**
     * 11 is separate from the run 0 to 4, so code that loops over or ranges across the statuses
     * would skip it. Compare against the constant name instead.
     */
    public static final int STATUS_BUILDING = 11;// Element is in the middle of being built

    /**
     * These markers stand for "no value": -1 for numeric ids and "" for strings.
     */
    public static final long NO_MEDIA_ID = -1;
    public static final int NO_OBJECT_KEY_FIELD_ID = -1;
    public static final String NO_OBJECT_KEY = "";

    public static final String NO_SRC_FILEPATH = "";
    public static final String NO_SRC_FILENAME = "";

    public static final int MULTIMEDIA_RESOLUTION = 2;

    public static final String JPEG_EXT = ".jpg";
    public static final String JP2_EXT = ".jp2";
    public static final String SID_EXT = ".sid";
    public static final String PHOTO_CD_EXT = ".pcd";
    public static final String SHORT_TIFF_EXT = ".tif";
    public static final String LONG_TIFF_EXT = ".tiff";

    public static final String TEMP_TIFF_DIRECTORY = "tmp_tiffs";

    // constants to determine the multimedia resolution category (size)
    public static final int SID_LEVEL_8_MAX = 30000;
    /**
     * From level 7 downward each threshold is half the one above, from 12288 to 96. Level 8's
     * 30000 does not follow that halving.
     */
    public static final int SID_LEVEL_7_MAX = 12288;
    public static final int SID_LEVEL_6_MAX = 6144;
    public static final int SID_LEVEL_5_MAX = 3072;
    public static final int SID_LEVEL_4_MAX = 1536; // <1536
    public static final int SID_LEVEL_3_MAX = 768;
    public static final int SID_LEVEL_2_MAX = 384;
    public static final int SID_LEVEL_1_MAX = 192;
    public static final int SID_LEVEL_0_MAX = 96;

    // batch status
    public static final int STATUS_NOT_STARTED = 0;
    /**
     * Batch-level statuses share the numbers 0 to 4 with the element statuses above, but their
     * meanings differ.
     */
    public static final int PROCESSING = 1;
    public static final int PUBLISHING = 2;
    public static final int COMPLETE = 3;
    public static final int ERROR = 4;

    /**
     * These cloud-upload states are stored in MediaBatchElement.googleCloudStatus, which starts at
     * CLOUD_UPLOAD_NOT_STARTED.
     */
    public static final int CLOUD_UPLOAD_NOT_STARTED = 0;
    public static final int CLOUD_UPLOAD_STARTED = 1;
    public static final int CLOUD_UPLOAD_COMPLETED = 2;
    public static final int CLOUD_UPLOAD_VERIFIED = 3;
    public static final int CLOUD_UPLOAD_ERROR = 4;

    /**
     * The enum's toString returns the constant names "SOURCE" and "SUPPL". The default branch
     * returning null cannot be reached with only these two constants.
     */
    enum BATCH_ELEMENT_TYPE {

        SOURCE, SUPPL;

        @Override
        public String toString() {

            switch (this) {
                case SOURCE:
                    return "SOURCE";
                case SUPPL:
                    return "SUPPL";
                default:
                    return null;
            }
        }

        /**
         * This returns true only for the exact, case-sensitive string "SUPPL". A null or empty
         * value fails isNotEmpty and gives false, and "suppl" also gives false.
         */
        public static boolean isSupplElement(String elementType) {

            if (StringUtils.isNotEmpty(elementType) && elementType.equals("SUPPL"))
                return true;
            else
                return false;
        }
    }
}
