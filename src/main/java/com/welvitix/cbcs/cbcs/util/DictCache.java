package com.welvitix.cbcs.cbcs.util;

import org.apache.log4j.Logger;

/**
 * The refresh of the CBCS standard data dictionaries: BaseRO.execCBCSDict calls refreshAll (through
 * Preference.initCBCSdict) after a dictionary statement has run. Nothing in the program holds the
 * dictionaries in memory, so there is nothing to drop.
 */
public class DictCache {
    private static Logger log = Logger.getLogger(DictCache.class);

    public static void refreshAll() {
        log.debug("CBCS dictionaries refreshed");
    }
}
