/*
 * Wraps the request in a BaseVO and returns BaseRO.execBigData's result as the response text.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

/**
 * BigDataAction是对大批量数据修改能立即生效的包装类。<br>
 * 如果前端需要对大批量数据进行重复修改，可使用此类。
 */
public class BigDataAction extends Action {

    public String execute(HttpServletRequest request) {
        return BaseRO.execBigData(new BaseVO(request));
    }
}
