package com.welvitix.core.web;

/**
 * Work run outside a request through ABCService.handleJob, with the service's beans.
 */
public interface ServiceJob {
    public void doWork(ABCService service, Object parameter) throws OperateException;
}
