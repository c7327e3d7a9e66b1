/*
 * Performs one return-message cycle: it fills a fresh list through MQReturnMessage, then passes
 * that list to ReportLogMgr to update the report log. Each failing step maps to its own status
 * code. Every call creates a new list and new helper objects, so nothing is kept between calls.
 */
package com.welvitix.uploadreport.manager.mq;

import com.common.mq.MQReturnAttribute;
import com.welvitix.uploadreport.manager.dbmgr.ReportLogMgr;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;

import java.util.ArrayList;
import java.util.List;

public class ReturnMsgManager
{

    /**
     * 回传消息重大流程包括 从消息队列当中获取数据 更新数据库
     */
    public int doReturnMsgAction()
    {
        List<MQReturnAttribute> listReturnMsg = new ArrayList<MQReturnAttribute>();

        // The database step runs only after a successful fetch, so a fetch failure returns without
        // touching the report log.
        if (!getReturnMsg(listReturnMsg))
        {
            return ReportFunctionConst.ERROR_GET_RETURN_MSG;
        }
        if (!updateReportMsgToDB(listReturnMsg))
        {
            return ReportFunctionConst.ERROR_UPDATE_LOG;
        }
        return ReportFunctionConst.RETURN_MSG_OK;
    }

    //从数据当中返回消息队列当中获取回传消息
    private boolean getReturnMsg(List<MQReturnAttribute> listReturnMsg)
    {
        MQReturnMessage returnMessage = new MQReturnMessage();
        return returnMessage.doAction(listReturnMsg);
    }

    //更新数据回传消息到报告日志表
    private boolean updateReportMsgToDB(List<MQReturnAttribute> listReturnMsg)
    {
        ReportLogMgr reportLogMgr = new ReportLogMgr();
        return reportLogMgr.updateReportLog(listReturnMsg);
    }
}
