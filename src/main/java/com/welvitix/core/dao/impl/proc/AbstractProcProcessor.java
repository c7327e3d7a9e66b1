package com.welvitix.core.dao.impl.proc;

/**
 * Settings of the stored-procedure layer, read from the VHFileSource properties.
 */
public abstract class AbstractProcProcessor {

    /**
     * How procedures and SQL definitions are renewed: "call" reloads changed definitions on every
     * request (and BundleJs keeps no cache), "none" makes RecreateProcedureOperate do nothing; any
     * other value loads definitions at start and on reload, and recreates procedures on request.
     */
    public static final String CONF_RECREATE_PROC_KEY = "proc.recreate";

    public static final String CONF_RECREATE_PROC_VALUE_CALL = "call";
}
