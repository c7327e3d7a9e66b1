/*
 * Runs an operating-system command and blocks until the process ends. While it waits, the
 * process's error and standard output streams are handed to two StreamGobbler threads. A failure
 * to start the command is rethrown unchecked, and an interrupted wait is only logged.
 */
package com.welvitix.base.mvc.sys;

import java.io.IOException;

import org.apache.log4j.Logger;

public class RuntimeExector {
    private static Logger log = Logger.getLogger(RuntimeExector.class);
 
	/**
	 * Runtime.exec(String) splits the command on whitespace, so an argument that contains spaces
	 * cannot be passed as one token.
	 */
	public static void exec(String cmd){
		try {
			//命令执行
			Process p = Runtime.getRuntime().exec(cmd);
 
			//清除Error流的缓冲 
			StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
			errorGobbler.start();
 
			//清除Output流的缓冲。
			StreamGobbler outGobbler = new StreamGobbler(p.getInputStream(), "STDOUT");
			outGobbler.start();
 
			//线程等待进程是否结束
			p.waitFor();
		} catch (IOException e) {
			log.info("输入输出错误："+e);
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			log.info("线程InterruptedException");
		}
	}
 
	public static void main(String[] args) {
		String cmd1 = "sqlplus USER/PASSWORD@192.168.4.56 @D:/apache-tomcat-6.0.18/webapps/hiads/WEB-INF/db/20141101AcctUpdateTargetXZ.sql";
		String cmd2 = "sqlplus USER/PASSWORD@192.168.4.56 @D:/apache-tomcat-6.0.18/webapps/hiads/WEB-INF/db/20141105updateauthority.sql";
		exec(cmd2);
	}
}
