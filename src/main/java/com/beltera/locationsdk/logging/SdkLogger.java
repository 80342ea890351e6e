/*
 * Sends SDK debug messages to logcat and, once a LogWriter exists, to that writer too; errors go
 * only to logcat. init stores the application context and builds the writer. A logger created with
 * a null context takes that stored context at construction, so init has to run first. Debug output
 * is switched on or off per call by reading the debug flag from CCLocationManager settings for the
 * logger's context.
 */
package com.beltera.locationsdk.logging;

import android.content.Context;
import android.util.Log;

import com.beltera.locationsdk.config.CCLocationManager;
import com.beltera.locationsdk.error.ConfigurationException;

import unnamed.LogConfig;
import unnamed.LogLevel;
import unnamed.LogWriter;

public class SdkLogger {

	private final Context context;
	private volatile  boolean enabled = false;
	private static LogWriter writer;
	private static volatile Context appContext;

	public SdkLogger(final Context context) {
		this.context = (context == null ? appContext : context);
	}

	/**
	 * At DEBUG level the tag names the class plus the method and line of stack frame index 4, a
	 * fixed depth counted from calls made through this class's log methods. Other levels use a
	 * constant tag.
	 */
	private final String buildTag() {

		if (LogConfig.level == LogLevel.DEBUG) {

			final StackTraceElement source = Thread.currentThread()
					.getStackTrace()[4];
			final StringBuilder tag = new StringBuilder(20);
			tag.append(this.getClass());

			if (source != null) {
				tag.append('.').append(source.getMethodName()).append(':')
						.append(source.getLineNumber());
			}
			return tag.toString();
		} else {
			return "LOCATION_SDK";
		}
	}

	public static void init(final Context context) {
		appContext = context;
		LogWriter.setDefaultContext(context);
		initWriter(appContext);
	}

	/**
	 * If reading the settings throws ConfigurationException, enabled keeps its previous value.
	 */
	private final void refreshEnabled() {
		try {
			if (context != null) {
				enabled = CCLocationManager.getInstance(context).getSettings()
						.isDebugEnabled();
			} else {
				enabled = false;
			}
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}

	}

	public static void initWriter(Context context) {
		writer = LogWriter.getInstance(context);
	}

	public void log(final String tag, final String message) {
		refreshEnabled();
		if (enabled) {
			if (message != null) {
				
				// Messages longer than 4000 characters are logged in chunks
				if (message.length() > 4000) {
					Log.d(buildTag(), message.substring(0, 3999));
					
					if(writer != null){
						writer.writeLine(message.substring(0, 3999));
					}
					
					log(tag, message.substring(3999, message.length()));
				} else {
					Log.d(buildTag(), message);
					
					if(writer != null){
						writer.writeLine(message);
					}
					
				}
			}
		}
	}

	/**
	 * Error output does not depend on the enabled flag.
	 */
	public void logError(final String tag, final String message,
			final Throwable cause) {
		if (message != null) {
			Log.e(buildTag(), message, cause);
		}
	}

	public void logErrorMessage(final String tag, final String message) {
		if (message != null) {
			Log.e(buildTag(), message);
		}
	}

}
