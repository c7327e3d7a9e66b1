package com.welvitix.base.mvc.control;

import com.welvitix.core.web.operate.CSVDataOperate;

/**
 * General Action for producing data format defined as XML, HTML, CSV
 */
public class CSVDataAction extends CSVDataOperate {

}
