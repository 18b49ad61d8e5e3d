/*
 * Lazily builds one shared logger named org.quatabex that writes to SpeedReader_log.txt in the
 * working directory at FINE level, with parent handlers off and a formatter that prints bare
 * messages.
 */
package org.quatabex.data;

import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This is the place to define global logging settings
 *
 */
public class Logging {
	
	private static Logger defaultLogger;
	
	public static Logger getDefaultLogger() {
		if (defaultLogger == null)
			makeDefaultLogger();
		return defaultLogger;
	}

	private static void makeDefaultLogger() {
		defaultLogger = null;
		try {
			// The logger is assigned before the FileHandler is created, so if file creation
			// throws, the logger stays set without a handler and later calls do not retry.
			defaultLogger = Logger.getLogger("org.quatabex");
			Handler logHandler = new FileHandler("SpeedReader_log.txt");
			Formatter formatter = new MessageOnlyFormatter();
			logHandler.setFormatter(formatter);
			defaultLogger.setUseParentHandlers(false); // no parent
			defaultLogger.addHandler(logHandler);
			defaultLogger.setLevel(Level.FINE);
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	static class MessageOnlyFormatter extends Formatter {
		 @Override
		 public String format(LogRecord record) {
		        // If Throwable, print stack trace, otherwise just the message
		        String message;
		        // Records that carry an exception use SimpleFormatter so the stack trace is
		        // included.
		        if (record.getThrown() != null) {
		            message = new SimpleFormatter().format(record);
		        } else {
		            message = record.getMessage()+"\n";
					if (message != null) {
						// Entry and return trace messages get the source class and method appended
						// on the following line.
						if ( message.startsWith("ENTRY") || message.startsWith("RETURN")) {
							message += " "+ record.getSourceClassName() + "." + record.getSourceMethodName()+"\n";
						}
					}
		        }
		        return message;
		    }
	}
}
