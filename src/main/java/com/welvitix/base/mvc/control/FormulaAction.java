/*
 * Exposes FormulaOperate under this package, adding no members of its own.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.core.web.operate.FormulaOperate;

public class FormulaAction extends FormulaOperate {

}
