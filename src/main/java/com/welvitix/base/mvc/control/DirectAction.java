/*
 * Wraps the request in a BaseVO and returns the string BaseRO.execDirectData gives for it.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

public class DirectAction extends Action {

    public String execute(HttpServletRequest request) {

        BaseVO vo = new BaseVO(request);

        return BaseRO.execDirectData(vo);

    }

}
