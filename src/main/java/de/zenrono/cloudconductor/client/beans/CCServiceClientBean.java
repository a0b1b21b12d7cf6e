/*
 * Wraps one service client manager taken from a connector, so a service can register itself, mark
 * itself started and later unregister. The manager is created once in the constructor. A failure
 * to resolve the local host is logged and rethrown unchecked, so construction either yields a
 * usable bean or fails.
 */
package de.zenrono.cloudconductor.client.beans;

import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;

import java.net.UnknownHostException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCServiceClientBean {
	
	private final ICCServiceClientManager scm;
	
	private static final Logger logger = LoggerFactory.getLogger(CCServiceClientBean.class);

	
	public CCServiceClientBean(ICCClientConnector connector, String serviceName) {
		// Without an explicit client name, a random UUID string is used, so each bean gets a
		// distinct client name.
		this(connector, UUID.randomUUID().toString(), serviceName);
	}

	public CCServiceClientBean(ICCClientConnector connector, String clientName, String serviceName) {
		try {
			this.scm = connector.createServiceClientManager(clientName, serviceName);
		} catch (UnknownHostException e) {
			logger.error("Failed to create service client manager.", e);
			throw new RuntimeException("Failed to create service client manager.", e);
		}
	}

	public void registerAndStart() {
		this.scm.register();
		this.scm.setState(CCClientServiceState.STARTED);
	}
	
	public void unregister() {
		this.scm.unregister();
	}
	
}
