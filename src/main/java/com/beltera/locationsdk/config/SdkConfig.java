package com.beltera.locationsdk.config;

import android.content.Context;

import com.beltera.locationsdk.error.ConfigurationException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Immutable snapshot of a LocationConfig. It is validated once at construction, and the getters
 * only read fields.
 */
public class SdkConfig {

	private final String appId;
	private final String serverUrl;
	private final String clientKey;
	private final String userAgent;
	private final String apiVersion;
	private final String locale;
	private final Map<String, String> headers;
	private final Context context;
	private final ErrorListener logger;
	private final boolean debugEnabled;
	private final SslMode policy;
	private final String deviceId;

	/**
	 * Throws ConfigurationException for a null builder, or when isValid() fails; in that case the
	 * message carries the builder's validate() output.
	 */
	public SdkConfig(final LocationConfig builder)
			throws ConfigurationException {

		if (builder == null) {
			throw new ConfigurationException(
					"Empty configuration object passed in initialization");
		}

		if (!builder.isValid()) {
			throw new ConfigurationException(
					"Invalid configuration object passed. Details follow: "
							+ builder.validate());
		}
		this.appId = builder.getSessionId();
		this.serverUrl = builder.getPublicKey();

		this.clientKey = builder.getAppToken();
		this.userAgent = builder.getSubscriberReferenceId();
		this.apiVersion = builder.getDeviceUniqueId();
		this.locale = builder.getSecondaryToken();
		this.logger = builder.getCallback();
		this.context = builder.getContext();
		this.debugEnabled = builder.isDebug();
		this.policy = builder.getSslMode();
		this.deviceId = builder.getServerUrl();

		// A null extra-params map is replaced on the builder itself, so the caller's object is
		// changed as a side effect.
		if (builder.getExtraParams() == null) {
			builder.setExtraParams(new HashMap<String, String>());
		}
		// Copied, then wrapped read-only. Later edits to the builder's map don't show here, and
		// callers can't modify the headers.
		headers = Collections.unmodifiableMap(new HashMap<String, String>(
				builder.getExtraParams()));
	}

	public Context getContext() {
		return context;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getClientKey() {
		return clientKey;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getLocale() {
		return locale;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public ErrorListener getLogger() {
		return logger;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public SslMode getPolicy() {
		return policy;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAppId() {
		return appId;
	}

}
