/*
 * Runs a background polling loop that asks a ReturnMsgManager to fetch return messages and update
 * the database, logs the returned status code, then sleeps for an interval taken from the "mqTime"
 * property in seconds. doTask sets the running flag and starts the worker thread. stopTask clears
 * that flag, interrupts the worker's sleep, and waits for the loop to set the killed flag, forcing
 * the thread to stop if it has not ended within about ten seconds. The caller thread and the
 * worker share the bRunning and bKilled flags.
 */
package com.welvitix.uploadreport.manager.mq;

import com.welvitix.uploadreport.client.util.SaClientProperties;
import com.welvitix.uploadreport.manager.report.ReportFunctionConst;

import org.apache.log4j.Logger;

public class MonitorReturnMsgThread implements Runnable
{
    private static Logger log = Logger.getLogger(MonitorReturnMsgThread.class);
    private int nStopWaitTime; //线程停止等待时间
    private Thread threadTaskManager; //线程对象
    private boolean bKilled; //线程停止标记
    private boolean bRunning; //启动标记
    private long lSleepTime; //休眠时间
    private ReturnMsgManager returnMsgManager;

    public MonitorReturnMsgThread(ReturnMsgManager returnMsgManager)
    {
        this.returnMsgManager = returnMsgManager;
        this.nStopWaitTime = 10;

        // Long.parseLong throws NumberFormatException if the property is absent or not numeric;
        // for example mqTime=5 gives a 5000 ms pause.
        long lInitTime = Long.parseLong(SaClientProperties.getProperty("mqTime"));
        lSleepTime = lInitTime * 1000; //转化为毫秒
    }

    @Override
    public void run()
    {
        while (bRunning)
        {
            int nState = returnMsgManager.doReturnMsgAction();
            if (nState == ReportFunctionConst.ERROR_GET_RETURN_MSG)
            {
                log.error("取出回传消息错误,重大流程错误");
            }
            if (nState == ReportFunctionConst.ERROR_UPDATE_LOG)
            {
                log.error("取出回传消息后更新数据库错误,重大流程错误");
            }
            if (nState == ReportFunctionConst.RETURN_MSG_OK)
            {
                log.info("流程正确");
            }

            // An interrupt from stopMainTaskThread ends the sleep early and leaves the loop
            // instead of waiting out the full interval.
            if (!Sleep(threadTaskManager, lSleepTime))
            {
                break;
            }
        }
        // Setting this flag lets the wait loop in stopMainTaskThread finish without forcing a
        // stop.
        bKilled = true;
        threadTaskManager = null;
    }

    //线程启动
    public boolean doTask()
    {
        bRunning = true;
        bKilled = false;
        threadTaskManager = new Thread(this, "MonitorZipFileThread");
        threadTaskManager.start();
        return true;
    }

    //线程停止
    public boolean stopTask()
    {
        stopMainTaskThread();
        return true;
    }

    private boolean stopMainTaskThread()
    {
        bRunning = false;
        if (threadTaskManager == null)
        {
            return true;
        }
        threadTaskManager.interrupt();
        // The check is nWaitTime < 0, so the wait runs from 10000 down through 0 to -100, about
        // 10100 ms, before the forced stop.
        int nWaitTime = nStopWaitTime * 1000; // 转换为毫秒
        while (!bKilled)
        {
            if (nWaitTime < 0)
            {
                //最终步骤，线程睡眠结束时，进行线程终结的处理(强制杀死进行中的线程)
                threadTaskManager.stop();
                break;
            }
            // This sleep runs on the calling thread, so interrupting the caller abandons the wait.
            if (!Sleep(threadTaskManager, 100))
            {
                break;
            }
            nWaitTime = nWaitTime - 100;
        }
        threadTaskManager = null;
        return true;
    }

    /**
     * 线程睡眠
     */
    private boolean Sleep(Thread thread, long lMillis)
    {
        try
        {
            //线程睡眠
            Thread.sleep(lMillis);
        }
        catch (InterruptedException e)
        {
            return false;
        }
        return true;
    }
}
