/*
 * Holds the send, receive and per-system configuration maps and hands out single values. Each
 * getter throws IllegalStateException until its maps are set, and every method is synchronized on
 * the instance, so readers never see the receive and systems maps half replaced.
 */
package org.evsazo.transport;

import java.util.Map;

/**
 * The send and receive process configuration as loaded from the configuration service. Values
 * are returned as stored, and an unknown system or key gives null.
 */
public class PasConfiguration {
	private Map<String, Object> sendConfiguration = null;
	private Map<String, Object> receiveConfiguration = null;
	/**
	 * Keyed by system name, then by setting name, and replaced together with receiveConfiguration,
	 * which is why its not-loaded error names the receive configuration.
	 */
	private Map<String, Map<String, Object>> systemsConfiguration = null;

	public synchronized Object getSendConfigurationValue(String key) {
		if (null == sendConfiguration) {
			throw new IllegalStateException("Send configuration is not loaded");
		}
		return sendConfiguration.get(key);
	}

	public synchronized Object getReceiveConfigurationValue(String key) {
		if (null == receiveConfiguration) {
			throw new IllegalStateException("Receive configuration is not loaded");
		}
		return receiveConfiguration.get(key);
	}

	public synchronized Object getSystemConfigurationValue(String system, String key) {
		if (null == systemsConfiguration) {
			throw new IllegalStateException("Receive configuration is not loaded");
		}
		Map<String, Object> systemConfiguration = systemsConfiguration.get(system);
		return null == systemConfiguration ? null : systemConfiguration.get(key);
	}

	/**
	 * Stores the given map reference as is; passing null returns the getter to the not-loaded
	 * state.
	 */
	public synchronized void setSendConfiguration(Map<String, Object> config) {
		sendConfiguration = config;
	}

	public synchronized void setReceiveConfiguration(Map<String, Object> config,
			Map<String, Map<String, Object>> systems) {
		receiveConfiguration = config;
		systemsConfiguration = systems;
	}
}
