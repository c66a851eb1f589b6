package com.zenronix.vds.logging;

import java.util.logging.Logger;

/**
 * Stand-in for the host product's log factory (see Log): one java.util.logging logger per class
 * name.
 */
public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		return new Log(Logger.getLogger(clazz.getName()));
	}
}
