/*
 * Holds a version string constant visible to this package and to subclasses.
 */
package com.welvitix.base.security;

public  class SecurityConstants
{
    protected static final String SYS_VERSION = "";
}
