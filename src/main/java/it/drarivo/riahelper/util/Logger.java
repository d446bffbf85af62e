/*
 * Static logger that writes timestamped lines to standard output and, when enabled, to a file
 * opened for appending. The two flags, the path and the open writer are shared state, and every
 * write or change of it goes through static synchronized methods, so lines from different threads
 * don't interleave. The file opens only once a path is set and file logging is on, so
 * setFileLogging and setLogFile work in either order. Console logging starts on and nothing here
 * turns it off.
 */
package it.drarivo.riahelper.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Logger {

	private static boolean fileLogging = false;
	private static boolean consoleLogging = true;
	private static String logFilePath = null;
	private static File logFile = null;
	private static PrintWriter logWriter = null;
	
	public Logger() {
	}
	
	/**
	 * Left-pads with zeros and leaves longer numbers alone: padNumber(7, 2) gives "07",
	 * padNumber(123, 2) gives "123".
	 */
	private static String padNumber(int num, int padding) {
		
		String ret = "" + num;
		while (ret.length() < padding) {			
			ret = "0" + ret;
		}
		return(ret);
	}
	
	public static synchronized void setFileLogging(boolean newFileLogging) {
		
		// An unchanged value returns early, so an open file is not closed and reopened.
		if (Logger.fileLogging == newFileLogging) {
			return;
		}
		
		Logger.fileLogging = newFileLogging;
		
		// Closing first releases the file when logging is switched off and replaces the writer
		// when it is switched on; openLogFile opens only if a path is set.
		closeLogFile();
		
		openLogFile();
	}
	
	public static synchronized void setLogFile(String newLogFilePath) {
		
		if (ObjectUtil.equalsNullSafe(Logger.logFilePath, newLogFilePath)) {
			return;
		}
		
		Logger.logFilePath = newLogFilePath;
		
		closeLogFile();
		
		openLogFile();
	}
	
	private static void openLogFile() {
				
		if (logFilePath != null) {
			if (fileLogging) {
				
				logFile = new File(logFilePath);
				
				try {
					
					File parentDir = logFile.getParentFile();
					if (parentDir != null && !parentDir.exists()) {
						parentDir.mkdirs();
					}
					// true appends, so lines from earlier runs are kept. If opening fails,
					// logWriter stays null and file output is skipped while console output goes
					// on.
					FileOutputStream fos = new FileOutputStream(logFile, true);					
					logWriter = new PrintWriter(fos);		
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static synchronized void closeLogFile() {
		
		if (logWriter != null) {
			
			try {
				logWriter.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		logFile = null;
		logWriter = null;
	}
	
	private static synchronized void log(String errorLevel, String message) {
		
		if ((!consoleLogging) && (!fileLogging)) {
			return;
		}
		
		StringBuffer line = new StringBuffer();
		
		line.append("> "+errorLevel+"  ");
		
		Calendar now = GregorianCalendar.getInstance();
		line.append(padNumber(now.get(Calendar.YEAR), 4)+"/");
		// Calendar.MONTH counts from zero, hence the +1.
		line.append(padNumber(now.get(Calendar.MONTH)+1, 2)+"/");
		line.append(padNumber(now.get(Calendar.DAY_OF_MONTH), 2)+" ");
		line.append(padNumber(now.get(Calendar.HOUR_OF_DAY), 2)+":");
		line.append(padNumber(now.get(Calendar.MINUTE), 2)+":");
		line.append(padNumber(now.get(Calendar.SECOND), 2)+".");
		line.append(padNumber(now.get(Calendar.MILLISECOND), 3)+"      ");
		
		line.append(message);
				
		// fileLogging alone is not enough: the writer is null when no path is set or opening
		// failed.
		if (fileLogging) {
			if (logWriter != null) {
				logWriter.println(line.toString());
				logWriter.flush();
			}
		}
		if (consoleLogging) {
			System.out.println(line.toString());
			System.out.flush();
		}
	}
	
	private static synchronized void logWithStack(String errorLevel, Throwable ex) {
		
		if ((!consoleLogging) && (!fileLogging)) {
			return;
		}
		
		StringBuffer line = new StringBuffer();
		
		line.append("> "+errorLevel+"  ");
		
		Calendar now = GregorianCalendar.getInstance();
		line.append(padNumber(now.get(Calendar.YEAR), 4)+"/");
		line.append(padNumber(now.get(Calendar.MONTH)+1, 2)+"/");
		line.append(padNumber(now.get(Calendar.DAY_OF_MONTH), 2)+" ");
		line.append(padNumber(now.get(Calendar.HOUR_OF_DAY), 2)+":");
		line.append(padNumber(now.get(Calendar.MINUTE), 2)+":");
		line.append(padNumber(now.get(Calendar.SECOND), 2)+".");
		line.append(padNumber(now.get(Calendar.MILLISECOND), 3)+"      ");
		
		if (fileLogging) {
			if (logWriter != null) {
				logWriter.println(line.toString());
				// The header line carries no message and the stack trace follows it; for the
				// console, printStackTrace writes to standard error, not standard output.
				ex.printStackTrace(logWriter);
				logWriter.flush();
			}
		}
		if (consoleLogging) {
			System.out.println(line.toString());
			ex.printStackTrace();
			System.out.flush();
		}
	}
	
	public static synchronized void printRaw(String message) {
		
		if ((!consoleLogging) && (!fileLogging)) {
			return;
		}			
		
		if (fileLogging) {
			if (logWriter != null) {
				logWriter.println(message);
				logWriter.flush();
			}
		}
		if (consoleLogging) {
			// Unlike log, the message gets no level or timestamp prefix, and the console is not
			// flushed explicitly.
			System.out.println(message);
		}
	}	
	
	public static void info(String message) {
		log("MSG", message);
	}	

	public static void warn(String message) {
		log("WRN", message);
	}
	
	public static void error(String message) {
		log("ERR", message);
	}
	
	public static void logException(Throwable ex) {
		logWithStack("ERR", ex);
	}
}
