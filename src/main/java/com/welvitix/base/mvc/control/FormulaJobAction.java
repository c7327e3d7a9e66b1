/*
 * Exposes FormulaJobOperate under this package, adding no members of its own.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.core.web.operate.FormulaJobOperate;

public class FormulaJobAction extends FormulaJobOperate {
}
