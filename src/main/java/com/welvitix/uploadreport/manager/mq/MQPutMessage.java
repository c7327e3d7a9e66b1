/*
 * Sends one MQMsgAttribute to a fixed IBM MQ queue. Connection settings are read once from
 * MQParameterConst into static fields, copied into the global MQEnvironment by loadAction, and
 * then doAction connects, puts one message and closes. A false return covers a null argument and
 * any caught failure. loadAction must run before the queue manager is created, because the
 * connection uses whatever MQEnvironment holds at that moment.
 */
package com.welvitix.uploadreport.manager.mq;

import com.common.mq.MQMsgAttribute;
import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.welvitix.uploadreport.common.mq.MQParameterConst;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MQPutMessage
{
    private static Logger log = Logger.getLogger(MQPutMessage.class);
    /**
     * Static values are copied from MQParameterConst when the class is loaded, so later config
     * changes do not reach this class.
     */
    private static String Q_M_Name = MQParameterConst.Q_M_NAME; //消息队列对象管理器名称
    private static String Q_Name = MQParameterConst.Q_NAME; //队列名称
    private static String strHostName = MQParameterConst.Q_IP; //IP地址
    private static String strCCSID = MQParameterConst.Q_CCSID; //CCSID
    private static String strPort = MQParameterConst.Q_PORT; //PORT
    private static String strChannel = MQParameterConst.Q_CHANNEL; //Channel

    // 进行MQ环境设置
    private void loadAction()
    {

        // MQEnvironment fields are JVM-wide statics; MQReturnMessage writes the same fields with a
        // different port, so whichever class ran loadAction last decides the settings for new
        // connections.
        MQEnvironment.hostname = strHostName;
        // A non-numeric CCSID or port throws NumberFormatException here; doAction calls this
        // before its try block, so that exception reaches the caller instead of becoming false.
        int nCCSID = Integer.parseInt(strCCSID);
        int nPort = Integer.parseInt(strPort);

        MQEnvironment.CCSID = nCCSID;
        MQEnvironment.port = nPort;
        MQEnvironment.channel = strChannel;
    }

    // 执行数据本地消息队列当中
    public boolean doAction(MQMsgAttribute msgAttribute)
    {
        if (msgAttribute == null)
        {
            return false;
        }
        loadAction();
        MQQueue queueRange = null;
        MQQueueManager mqQueueManager = null;

        try
        {
            mqQueueManager = new MQQueueManager(Q_M_Name);
            // Opened for output only, which is all a put needs.
            int openOptions = MQC.MQOO_OUTPUT;
            queueRange = mqQueueManager.accessQueue(Q_Name, openOptions);
            MQMessage putMessage = new MQMessage();
            // The attribute object is written into the message body through Java serialization, so
            // the receiver must read it back with readObject.
            putMessage.writeObject(msgAttribute);
            MQPutMessageOptions pmo = new MQPutMessageOptions();
            queueRange.put(putMessage, pmo);
            return true;
        }
        catch (MQException ex)
        {
            log.error("社区端放入消息重大流程错误" + ex);
            return false;
        }
        catch (IOException ex)
        {
            log.error("社区端放入消息重大流程错误" + ex);
            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            log.error("社区端放入消息重大流程错误" + ex);
            return false;
        }
        finally
        {
            // Runs on success and on every caught failure, so the queue and connection are
            // released on each path that opened them.
            closeConnect(queueRange, mqQueueManager);
        }
    }

    /**
     * Closes the queue before disconnecting the manager; a failure in either step is only printed
     * and does not stop the other step.
     */
    private void closeConnect(MQQueue queueRange, MQQueueManager mqQueueManager)
    {
        if (queueRange != null)
        {
            try
            {
                queueRange.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                queueRange = null;
            }
        }
        if (mqQueueManager != null)
        {
            try
            {
                mqQueueManager.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mqQueueManager = null;
            }
        }
    }

    public static void main(String[] args)
    {
        MQPutMessage mq = new MQPutMessage();
        try
        {
            // Sends an empty attribute with the configured settings; the boolean result is
            // ignored.
            mq.doAction(new MQMsgAttribute());
        }
        catch (Exception e)
        {
            System.exit(0);
        }
    }

}
