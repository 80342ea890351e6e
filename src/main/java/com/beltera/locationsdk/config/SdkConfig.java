/*
 * Holds the SDK settings as an immutable value built from a LocationConfig. The constructor
 * rejects a null builder, or one whose isValid() fails, putting validate()'s details into the
 * ConfigurationException message. It then copies each value and freezes the extra parameters into
 * a read-only header map. The getters only return these copies.
 */
package com.beltera.locationsdk.config;

import android.content.Context;

import com.beltera.locationsdk.error.ConfigurationException;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SdkConfig {

	// ConfigHelper saves this config as JSON: renamed fields keep the keys they are saved under.
	@SerializedName("appId")
	private final String sessionId;
	@SerializedName("serverUrl")
	private final String publicKey;
	@SerializedName("clientKey")
	private final String appToken;
	@SerializedName("userAgent")
	private final String subscriberReferenceId;
	@SerializedName("apiVersion")
	private final String deviceUniqueId;
	@SerializedName("locale")
	private final String fiToken;
	/**
	 * Read-only copy: later changes to the builder's extra-params map do not show here, and
	 * callers of getHeaders cannot modify it.
	 */
	private final Map<String, String> headers;
	private final Context context;
	private final ErrorListener logger;
	private final boolean debugEnabled;
	@SerializedName("policy")
	private final SslMode sslMode;
	@SerializedName("deviceId")
	private final String serverUrl;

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
		this.sessionId = builder.getSessionId();
		this.publicKey = builder.getPublicKey();

		this.appToken = builder.getAppToken();
		this.subscriberReferenceId = builder.getSubscriberReferenceId();
		this.deviceUniqueId = builder.getDeviceUniqueId();
		// The builder's secondary token is stored and returned as fiToken.
		this.fiToken = builder.getSecondaryToken();
		this.logger = builder.getCallback();
		this.context = builder.getContext();
		this.debugEnabled = builder.isDebug();
		this.sslMode = builder.getSslMode();
		this.serverUrl = builder.getServerUrl();

		// A null map is replaced on the builder itself, so the builder afterwards reports an empty
		// map instead of null, and the copy below is empty.
		if (builder.getExtraParams() == null) {
			builder.setExtraParams(new HashMap<String, String>());
		}
		headers = Collections.unmodifiableMap(new HashMap<String, String>(
				builder.getExtraParams()));
	}

	public Context getContext() {
		return context;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public String getAppToken() {
		return appToken;
	}

	public String getSubscriberReferenceId() {
		return subscriberReferenceId;
	}

	public String getDeviceUniqueId() {
		return deviceUniqueId;
	}

	public String getFiToken() {
		return fiToken;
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

	public SslMode getSslMode() {
		return sslMode;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

}
