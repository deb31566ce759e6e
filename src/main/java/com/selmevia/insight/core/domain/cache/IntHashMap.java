package com.selmevia.insight.core.domain.cache;

import java.util.HashMap;

/**
 * A map keyed by int ids.
 */
public class IntHashMap extends HashMap<Integer, Object> {

    private static final long serialVersionUID = 70000L;
}
