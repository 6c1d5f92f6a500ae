package com.calvodex.opmanager.agent.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log of the agent module (logger "AGENT"): level 1 is the most important, 4 the most detailed; the
 * logger's level decides what is written. Never throws, since it is called from static paths.
 */
public class AgentLogger {

	private static final Logger LOGGER = Logger.getLogger("AGENT");
	private static final Level[] LOG_LEVELS = {Level.INFO, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER};
	private static final Level[] ERR_LEVELS = {Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE};

	private static Level level(Level[] levels, int level) {
		// Clamps the level to 0..4. Levels 0 and 1 map alike, and anything above 4 maps to the
		// most detailed; for example, printLog(9, ...) logs at FINER.
		return levels[Math.max(0, Math.min(level, 4))];
	}

	public static void printLog(int level, String msg) {
		// Any failure while logging is swallowed here.
		try {
			LOGGER.log(level(LOG_LEVELS, level), msg);
		} catch (Throwable t) {
		}
	}

	public static void printErr(int level, String msg) {
		printErr(level, msg, null);
	}

	public static void printErr(int level, String msg, Throwable thrown) {
		try {
			LOGGER.log(level(ERR_LEVELS, level), msg, thrown);
		} catch (Throwable t) {
		}
	}
}
