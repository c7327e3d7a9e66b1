package com.welvitix.cbcs.cbcs.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Cache of the CBCS standard data dictionaries, keyed by dictionary name. BaseRO.execCBCSDict
 * calls refreshAll (through Preference.initCBCSdict) after a dictionary statement has run, so no
 * dictionary cached before the change is served again.
 */
public class DictCache {
    private static Logger log = Logger.getLogger(DictCache.class);

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    public static void refreshAll() {
        CACHE.clear();
        log.debug("CBCS dictionary cache cleared");
    }
}
