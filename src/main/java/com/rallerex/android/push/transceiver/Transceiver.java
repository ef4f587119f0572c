/*
 * RegistrationService calls request on its worker thread, and close when it stops the link.
 */
package com.rallerex.android.push.transceiver;

/**
 * A push link: connect to a server, request (connect and handshake), send heartbeats, close.
 */
public interface Transceiver {

	boolean connect();

	boolean request();

	boolean heartbeat();

	void close();
}
