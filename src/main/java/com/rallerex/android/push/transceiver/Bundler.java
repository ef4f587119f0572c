/*
 * Static volatile fields hold the binding, so every thread sees the latest bind or unbind. The
 * singleton instance exists only to answer isAvailable.
 */
package com.rallerex.android.push.transceiver;

import com.rallerex.android.push.Device;
import com.rallerex.android.push.Endpoint;

import java.util.List;

/**
 * The binding PushService received: this device and the push servers it may connect to. The
 * transceiver connects only while a binding is present.
 */
public class Bundler {

	private static final Bundler instance = new Bundler();
	private static volatile Device device;
	private static volatile List<Endpoint> endpoints;

	public static Bundler getInstance() {
		return instance;
	}

	public static void bind(Device bindDevice, List<Endpoint> bindEndpoints) {
		// Endpoints are published before the device, and unbind clears the device first. So the
		// device field is the switch: it is set last on bind and cleared first on unbind.
		endpoints = bindEndpoints;
		device = bindDevice;
	}

	public static void unbind() {
		device = null;
		endpoints = null;
	}

	public boolean isAvailable() {
		return device != null && endpoints != null;
	}

	public static List<Endpoint> getEndpoints() {
		return endpoints;
	}

	public static Device getDevice() {
		return device;
	}
}
