/*
 * A mutable bean that JSONUtil.parseEndpoints fills and RandomLoadBalance reads. The balancer uses
 * only host, port and weight.
 */
package com.rallerex.android.push;

/**
 * One push or registration server: host, port, weight for the random choice and whether it may
 * be used.
 */
public class Endpoint {

	private String host;
	private int port;
	private int weight;
	/**
	 * A new endpoint counts as usable until it is told otherwise.
	 */
	private boolean available = true;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}
}
