/*
 * Wraps the request in a BaseVO and returns BaseRO.exec's result as the response text.
 * ActionServlet falls back to this class when no handler type is configured.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseRO;
import com.welvitix.base.sql.BaseVO;

import javax.servlet.http.HttpServletRequest;

/**.
 * BaseAction是对Action的实现的简单例子。<br>
 * 该类会包装Request的所有参数,然后把这些参数交给数据处理层BaseRO，处理完成后得到返回值，
 * 再将返回值传递到客户端。
 */
public class BaseAction extends Action {
    /**
     * 取得客户端传过来的所有信息，包括相应的参数信息，
     * 把这些信息通过BaseRO的exec方法处理，并返回处理的结果信息给前端。 最简单的Action实现
     *
     * @param request HttpServletRequest
     */

    public String execute(HttpServletRequest request) {
        return BaseRO.exec(new BaseVO(request));
    }
}
