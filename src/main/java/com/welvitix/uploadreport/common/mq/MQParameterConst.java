/*
 * Holds the IBM MQ connection settings read once from the client properties when the class loads:
 * queue manager, queue, port, CCSID, channel and host for the report upload. A second manager,
 * port and queue are kept for messages.
 */
package com.welvitix.uploadreport.common.mq;

import com.welvitix.uploadreport.client.util.SaClientProperties;

public class MQParameterConst {
    public static final String Q_M_NAME		= SaClientProperties.getProperty("mqQmName");
    public static final String Q_NAME		= SaClientProperties.getProperty("mqQName");
    public static final String Q_PORT		= SaClientProperties.getProperty("mqPort");
    public static final String Q_CCSID	    = SaClientProperties.getProperty("mqCCSID");
    public static final String Q_CHANNEL    = SaClientProperties.getProperty("mqChannel");
    public static final String Q_IP	        = SaClientProperties.getProperty("mqIp");

    /**
     * These three names carry a "_msg" suffix. They have no channel, CCSID or host of their own.
     */
    public static final String Q_M_NAME_MSG		= SaClientProperties.getProperty("mqQmName_msg");
    public static final String Q_PORT_MSG		= SaClientProperties.getProperty("mqPort_msg");
    public static final String Q_NAME_MSG		= SaClientProperties.getProperty("mqQName_msg");
}
