/*
 * Defines the single contract for request handlers: take the request and return the response text.
 */
package com.welvitix.base.mvc.control;

import javax.servlet.http.HttpServletRequest;

/**.
 * Action类是所有自定义Action的抽象类。<br>
 * 这些自定义的Action必须继承Action类。<br>
 * 如果不关心具体使用哪个Action处理请求,可以直接使用BaseAction处理请求。
 */
public abstract class Action
{
    public abstract String execute(HttpServletRequest request);
}
