/*
 * Builds a BaseVO from the request and returns the string from BaseRO.execDirectDataWithResult
 * unchanged as the response.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

/**
 * 对于DirectAction的改进，每次执行SQL语句时，返回每条SQL语句影响的行数
 */
public class DirectWithResultAction extends Action {

    public String execute(HttpServletRequest request) {

        BaseVO vo = new BaseVO(request);
        return BaseRO.execDirectDataWithResult(vo);
    }

}
