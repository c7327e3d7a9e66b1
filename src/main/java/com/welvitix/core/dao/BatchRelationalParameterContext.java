package com.welvitix.core.dao;

/**
 * Runs one call of a batch on the batch's connection.
 */
public interface BatchRelationalParameterContext {
    public void execute(RelationalParameter parameter) throws RelationalDaoException;
}
