package com.welvitix.core.dao;

/**
 * Runs relational calls: one call, or a batch of calls on one connection in one transaction.
 */
public interface RelationalDao {
    public RelationalResult execute(RelationalParameter parameter) throws RelationalDaoException;

    public void execute(BatchRelationalParameter parameter) throws RelationalDaoException;
}
