/*
 * Listener the connector notifies when its Hazelcast connection state changes.
 */
package de.zenrono.cloudconductor.client.event;

import de.zenrono.cloudconductor.client.data.CCConnectionState;

public interface ICCConnectionCallback {

	void connectionStateChanged(CCConnectionState state);

}
