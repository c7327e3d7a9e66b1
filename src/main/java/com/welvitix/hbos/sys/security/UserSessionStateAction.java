/*
 * Reports the client's session state as a one-character code: "1" normally, "2" when the
 * client-program MD5 check is switched on and rejects the submitted md5 value.
 */
package com.welvitix.hbos.sys.security;

import com.welvitix.base.exception.DogException;
import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.util.Preference;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * 获取用户session状态信息
 */
public class UserSessionStateAction extends Action {

    private static Logger log = Logger.getLogger(UserSessionStateAction.class);

    /**
     * 获取用户session状态信息
     */
    public String execute(HttpServletRequest request) {
        String res = "1";
        // 客户端程序md5验证控制开关
        if(Preference.getDogCheckModle() == 1) {
            String id = request.getRequestURI();
            String md5 = null;
            // The md5 parameter is read through a different BaseVO constructor depending on which
            // of the two URI suffixes the request used; with neither suffix md5 stays null and is
            // passed to the check as null.
            int period = id.lastIndexOf(".viewhigh");
            if(period >= 0){
                BaseVO vo = new BaseVO(request);
                md5 = vo.get("md5");
            } else {
                period = id.lastIndexOf(".hbviewhigh");
                if(period >= 0){
                    BaseVO vo = new BaseVO(request, null);
                    md5 = vo.get("md5");
                }
            }
            try {
                Preference.checkClientMd5(request.getSession(false), md5);
            } catch (DogException e) {   // 客户端程序md5验证非法
                log.error(e.getMessage());
                // A failed check is logged and turned into the reply code rather than rethrown.
                res = "2";
            }
        }
        return res;
    }

}
