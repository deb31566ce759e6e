package com.talrabex.insight.server.util.metadata;

/**
 * An Exif tag (key Exif.&lt;group&gt;.&lt;tag&gt;).
 */
public class Exif extends Tag {
}
