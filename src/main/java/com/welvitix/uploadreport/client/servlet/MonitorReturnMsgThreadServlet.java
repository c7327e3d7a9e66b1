/*
 * Starts the return-message monitor once, when the servlet container initialises this servlet: a
 * new ReturnMsgManager is handed to a MonitorReturnMsgThread, whose doTask is called a single
 * time.
 */
package com.welvitix.uploadreport.client.servlet;

import com.welvitix.uploadreport.manager.mq.MonitorReturnMsgThread;
import com.welvitix.uploadreport.manager.mq.ReturnMsgManager;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * <p>
 * Description:监控上报反馈
 * </p>
 */

public class MonitorReturnMsgThreadServlet  extends HttpServlet {

   private static Logger log = Logger.getLogger(MonitorReturnMsgThreadServlet.class);

   public MonitorReturnMsgThreadServlet() {
      super();
   }

   public void init() throws ServletException {
      super.init();
      try{
          ReturnMsgManager returnMsgManager = new ReturnMsgManager();
          MonitorReturnMsgThread  thread = new MonitorReturnMsgThread(returnMsgManager);
          thread.doTask();
      }catch(Exception ex){
         // Rethrowing as ServletException makes the container treat init as failed; the thrown
         // message carries only ex.getMessage(), so the stack trace exists only in this log entry.
         log.error("系统初始化监控消息回传线程失败,需要重新启动，否则不能正常回传上报状态，重大流程错误 ",ex);
         throw new ServletException(
            "系统初始化监控消息回传线程失败,需要重新启动，否则不能正常回传上报状态，重大流程错误 " +
            ex.getMessage());
      }
   }

}
