/*
 * Serializable class whose only member is its serialization version identifier.
 */
package com.selmevia.insight.core.lucene;

import java.io.Serializable;

public class LuceneConnector implements Serializable {

    private static final long serialVersionUID = 3L;

}
