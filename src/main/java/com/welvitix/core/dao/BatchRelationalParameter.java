package com.welvitix.core.dao;

/**
 * A batch of relational calls: executeProcedures makes its calls through the context, which runs
 * them all on one connection and commits them together.
 */
public interface BatchRelationalParameter {
    public void executeProcedures(BatchRelationalParameterContext context);
}
