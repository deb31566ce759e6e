package com.talrabex.insight.server.util.metadata;

/**
 * An IPTC tag (key Iptc.&lt;record&gt;.&lt;dataset&gt;).
 */
public class Iptc extends Tag {
}
