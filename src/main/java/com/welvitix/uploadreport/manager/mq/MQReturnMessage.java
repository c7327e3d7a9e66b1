/*
 * Collects return messages addressed to one unit code from a fixed IBM MQ queue. doAction points
 * the global MQEnvironment at the message port, opens the queue for browsing and hands it to
 * getReturnMsg. getReturnMsg browses up to the starting depth, keeps matching messages in the
 * caller's list and takes a message off the queue through a second input handle each time one
 * matches. Connections are closed in doAction's finally block, and doAction returns true unless
 * the connection or open step throws.
 */
package com.welvitix.uploadreport.manager.mq;

import com.common.mq.MQReturnAttribute;
import com.ibm.mq.MQC;
import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.welvitix.uploadreport.common.mq.MQParameterConst;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * 社区端数据回传消息队列管理类
 */
public class MQReturnMessage
{
    private static Logger log = Logger.getLogger(MQReturnMessage.class);
    private static String Q_M_NAME_MSG = MQParameterConst.Q_M_NAME_MSG; //消息队列对象管理器名称
    private static String Q_NAME_MSG = MQParameterConst.Q_NAME_MSG; //队列名称
    private static String HOSTNAME = MQParameterConst.Q_IP; //IP地址
    private static String CCSID = MQParameterConst.Q_CCSID; //CCSID
    private static String PORT_MSG = MQParameterConst.Q_PORT_MSG; //PORT
    private static String CHANNEL = MQParameterConst.Q_CHANNEL; //Channel

    /**
     * 消息服务器配置
     */
    private void loadAction()
    {
        // These writes change JVM-wide MQEnvironment fields that MQPutMessage also sets, so the
        // last caller's settings apply to new connections.
        MQEnvironment.hostname = HOSTNAME;
        int nCCSID = Integer.parseInt(CCSID);
        int nPort = Integer.parseInt(PORT_MSG);
        MQEnvironment.CCSID = nCCSID;
        MQEnvironment.port = nPort;
        MQEnvironment.channel = CHANNEL;
    }

    /**
     * Synchronized on this instance, so concurrent calls on one MQReturnMessage cannot interleave
     * their MQEnvironment setup and browsing.
     */
    public synchronized boolean doAction(List<MQReturnAttribute> listReturnMsg)
    {
        loadAction();
        MQQueue queueLocal = null;
        MQQueueManager mqQueueManager = null;

        try
        {
            mqQueueManager = new MQQueueManager(Q_M_NAME_MSG);

            // Browse lets messages be read without removing them; inquire is needed for
            // getCurrentDepth inside getReturnMsg.
            int openOptions = MQC.MQOO_BROWSE + MQC.MQOO_INQUIRE;
            queueLocal = mqQueueManager.accessQueue(Q_NAME_MSG, openOptions);
            
            mqQueueManager.accessQueue(Q_NAME_MSG, openOptions);
            //MQ API参数设置
            MQGetMessageOptions msgOptions = new MQGetMessageOptions();
            // Adding BROWSE_NEXT makes each get advance the browse cursor, so successive gets walk
            // the queue from front to back.
            msgOptions.options = msgOptions.options + MQC.MQGMO_BROWSE_NEXT;
            
            
            //按照选项获取输出队列当中的所有消息
            getReturnMsg(queueLocal, msgOptions, mqQueueManager, listReturnMsg);

            queueLocal.close(); //关闭队列
            mqQueueManager.disconnect(); //关闭队列管理器

            return true;
        }
        catch (MQException ex)
        {
            log.error("消息回传重大流程错误" + ex);
            return false;
        }
        catch (Exception ex)
        {
            log.error("消息回传重大流程错误" + ex);
            return false;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();

            log.error("消息回传重大流程错误" + ex);
            return false;
        }
        finally
        {
            closeConnect(queueLocal,mqQueueManager);
        }
    }

    /**
     * 从消息队列当中获取回传消息
     */
    private void getReturnMsg(MQQueue queueLocal, MQGetMessageOptions msgOptions, MQQueueManager mqQueueManager,
            List<MQReturnAttribute> listReturnMsg)
    {
        // Only the handle from the latest match is held here, and that is the one the finally
        // block closes.
        MQQueue localQN = null;
        
        try
        {
            // Depth is read once, so messages arriving during the loop are left for a later call;
            // with depth 0 nothing is read.
            int nDepth = queueLocal.getCurrentDepth(); //获得队列深度
            MQGetMessageOptions msgOptionsN = new MQGetMessageOptions();
            for (int i = 0; i < nDepth; i++)
            {
                MQMessage msgGet = new MQMessage();
                queueLocal.get(msgGet, msgOptions);
                // Each message body must deserialize to MQReturnAttribute; a different type or a
                // null unit code throws and ends the loop through the catch below.
                MQReturnAttribute msgAttribute = (MQReturnAttribute) msgGet.readObject(); //获得消息

                //判断是否为当前发送而返回的消息
                if (msgAttribute.getStrUnitCode().equalsIgnoreCase("0000002"))
                {
                    // Input mode makes the following get destructive, removing a message from the
                    // queue instead of only browsing it.
                    int openOptions = MQC.MQOO_INPUT_AS_Q_DEF + MQC.MQOO_OUTPUT + MQC.MQOO_INQUIRE;
                    localQN = mqQueueManager.accessQueue(Q_NAME_MSG, openOptions);
                    mqQueueManager.accessQueue(Q_NAME_MSG, openOptions);
                    // msgGet is reused as the buffer, while the object added to the list is the
                    // one already deserialized from the browse.
                    localQN.get(msgGet, msgOptionsN); //获得消息
                    listReturnMsg.add(msgAttribute); //放入回传消息list当中
                }
            }
        }
        catch (Exception e)
        {
            // Errors are only printed, so doAction still returns true and the caller gets whatever
            // was added before the failure.
            e.printStackTrace();
        }
        finally
        {
            if (localQN != null)
            {
                try
                {
                    localQN.close();
                }
                catch (MQException e)
                {
                    e.printStackTrace();
                    localQN = null;
                }
            }
        }
    }
    
    private void closeConnect(MQQueue queueLocal,MQQueueManager mqQueueManager)
    {
        if(queueLocal != null)
        {
            try
            {
                queueLocal.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                queueLocal = null;
            }
        }
        
        if(mqQueueManager != null)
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
        // Only builds an instance; no queue is touched.
        MQReturnMessage mq = new MQReturnMessage();
    }

}
