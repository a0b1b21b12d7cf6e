/*
 * Checks the static connector registry: getConnector must throw a RuntimeException while nothing
 * is set, and after setConnector must return that very instance, since assertSame compares
 * identity.
 */
package de.zenrono.cloudconductor.client;

import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.internal.MockCCClientConnector;

import org.junit.Assert;
import org.junit.Test;

public class CCClientRegistryTest {

	@Test
	public void getConnectorThrowsUntilSet() {
		try {
			CCClientRegistry.getConnector();
			Assert.fail("no connector set, yet one was returned");
		} catch (RuntimeException e) {
			// expected
		}
		ICCClientConnector connector = new MockCCClientConnector();
		CCClientRegistry.setConnector(connector);
		Assert.assertSame(connector, CCClientRegistry.getConnector());
	}

}
