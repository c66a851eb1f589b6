package com.zenronix.vds.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host product's logging facade, which cannot be had here. It offers only the
 * members this library calls and hands every message on to java.util.logging: debug at FINE,
 * error at SEVERE.
 */
public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isDebugEnabled() {
		return logger.isLoggable(Level.FINE);
	}

	public void debug(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void error(Object message) {
		logger.log(Level.SEVERE, String.valueOf(message));
	}

	public void error(Object message, Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
