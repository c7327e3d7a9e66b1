package com.welvitix.base.mvc.sys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Reads a process stream to its end on its own thread, logging each line under the given type.
 */
public class StreamGobbler extends Thread {
	private static Logger log = Logger.getLogger(StreamGobbler.class);

	private InputStream is;
	private String type;

	public StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	public void run() {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				log.info(type + ">" + line);
			}
		} catch (IOException e) {
			log.error(type + " 读取失败", e);
		}
	}
}
