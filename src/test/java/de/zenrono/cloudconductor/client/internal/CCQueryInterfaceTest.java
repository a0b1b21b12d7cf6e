/*
 * Registers one group member, one leader and one service host through a single connector. A query
 * interface from the same connector must then list the group, the leader group, the service host
 * and the group member, and name the current leader.
 */
package de.zenrono.cloudconductor.client.internal;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;

import org.junit.Assert;
import org.junit.Test;

public class CCQueryInterfaceTest extends EmbeddedMember {

	@Test
	public void listsGroupsServicesMembersAndLeaders() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		ICCGroupManager group = connector.createGroupManager("member", "query-group");
		group.register();
		ICCLeaderManager leader = connector.createLeaderManager("boss", "query-leaders");
		leader.register();
		ICCServiceClientManager service = connector.createServiceClientManager("host", "query-service");
		service.register();
		ICCQueryInterface query = connector.createQueryInterface();

		// A leader group nobody registered gives null rather than an exception.
		Assert.assertNull(query.getCurrentLeader("nobody"));
		// Election is asynchronous, so the leader is awaited before its name is checked.
		EmbeddedMember.await("a leader", () -> query.getCurrentLeader("query-leaders") != null);
		Assert.assertEquals("boss", query.getCurrentLeader("query-leaders").getClientName());
		Assert.assertTrue(query.getAllGroups().contains("query-group"));
		Assert.assertTrue(query.getAllLeaderGroups().contains("query-leaders"));
		// Each group and service here has one entry, so the first element is the one registered
		// above.
		Assert.assertEquals("host", query.getAvaliableHostsForService("query-service").iterator().next().getClientName());
		Assert.assertEquals("member", query.getAllGroupMembers("query-group").iterator().next().getClientName());
		leader.dispose();
		group.dispose();
		service.unregister();
		connector.dispose();
	}

}
