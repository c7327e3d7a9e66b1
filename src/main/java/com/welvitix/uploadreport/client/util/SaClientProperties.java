/*
 * Loads the report client settings from a classpath resource once, when the class initializes, and
 * serves every lookup from that one shared Properties object.
 */
package com.welvitix.uploadreport.client.util;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 上报客户端配置，类加载时从classpath下的 saClient.properties 读取
 */
public class SaClientProperties {

	private static Logger log = Logger.getLogger(SaClientProperties.class);

	private static final String CONFIG_FILE = "saClient.properties";

	private static Properties properties = new Properties();

	static {
		InputStream in = SaClientProperties.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
		// A missing file or a failed load only logs an error, so later lookups return null rather
		// than failing.
		if (in == null) {
			log.error("找不到上报客户端配置文件：" + CONFIG_FILE);
		} else {
			try {
				properties.load(in);
				in.close();
			} catch (Exception e) {
				log.error("读取上报客户端配置文件失败：" + CONFIG_FILE, e);
			}
		}
	}

	/**
	 * @return 没有该配置项时为null
	 */
	public static String getProperty(String strKey) {
		return properties.getProperty(strKey);
	}
}
