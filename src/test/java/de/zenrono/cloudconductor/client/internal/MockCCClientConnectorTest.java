/*
 * Exercises the mock connector with no Hazelcast member at all. The dependency host comes back
 * STARTED on localhost at once. Group and service properties read back as set, and a leader
 * manager leads without register. The query interface reports empty results and no leader.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCClientServiceState;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;

import org.junit.Assert;
import org.junit.Test;

public class MockCCClientConnectorTest {

	@Test
	public void managersWorkWithoutCluster() throws Exception {
		ICCClientConnector connector = new MockCCClientConnector();

		// The untimed wait returns even though no host registered, so it does not block with the
		// mock.
		ICCServiceClient host = connector.createServiceDependencyManager("service", false).waitOnAvailable();
		Assert.assertEquals(CCClientServiceState.STARTED, host.getState());
		Assert.assertEquals("localhost", host.getHostName());

		ICCGroupManager group = connector.createGroupManager("client", "group");
		group.register();
		group.setOwnProperty("color", "blue");
		Assert.assertEquals("blue", group.getOwnMemberInfo().getKvMap().get("color"));
		// The first listed member carries the same property as the own member info.
		Assert.assertEquals("blue", group.getMembers().iterator().next().getKvMap().get("color"));

		// isLeader is true right away, without register being called.
		Assert.assertTrue(connector.createLeaderManager("client", "leaders").isLeader());

		ICCServiceClientManager service = connector.createServiceClientManager("client", "service");
		service.setState(CCClientServiceState.STARTED);
		service.setProperty("port", 8080);
		Assert.assertEquals(CCClientServiceState.STARTED, service.getState());
		Assert.assertEquals(8080, service.getProperty("port"));

		ICCQueryInterface query = connector.createQueryInterface();
		// The queries report nothing although a group was just registered, so they do not reflect
		// the managers created above.
		Assert.assertTrue(query.getAllGroups().isEmpty());
		Assert.assertTrue(query.getAllLeaderGroups().isEmpty());
		Assert.assertTrue(query.getAvaliableHostsForService("service").isEmpty());
		Assert.assertTrue(query.getAllGroupMembers("group").isEmpty());
		Assert.assertNull(query.getCurrentLeader("leaders"));
	}

}
