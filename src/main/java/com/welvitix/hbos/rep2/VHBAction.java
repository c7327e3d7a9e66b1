/*
 * Exposes the budg.factor VHBAction under the rep2 package, adding nothing.
 */
package com.welvitix.hbos.rep2;

public class VHBAction extends com.welvitix.hbos.budg.factor.VHBAction {

}
