package com.welvitix.core.web.operate;

/**
 * Formula operate. No caller shows what a formula request carries, so it runs the definition or
 * procedure named by the operate with the request's values, as LineCtnOperate does, and writes
 * its rows as line data.
 */
public class FormulaOperate extends LineCtnOperate {
}
