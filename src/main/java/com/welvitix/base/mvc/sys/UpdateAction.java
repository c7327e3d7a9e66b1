/*
 * Callback for one update step that may throw.
 */
package com.welvitix.base.mvc.sys;

public interface UpdateAction {
    void action() throws Exception;
}
