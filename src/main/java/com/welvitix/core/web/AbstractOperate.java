package com.welvitix.core.web;

/**
 * Base of the ServiceOperate classes.
 */
public abstract class AbstractOperate implements ServiceOperate {
}
