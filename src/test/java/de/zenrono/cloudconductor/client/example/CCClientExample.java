/*
 * Runnable walk-through of the client API against one embedded Hazelcast member on loopback. main
 * starts the member and builds connector properties from its real address and group name. It puts
 * a connector into the static registry and reads it back. It then publishes a service through the
 * bean, resolves that service through a dependency manager, joins a group with one property, waits
 * to lead a leader group and lists groups through the query interface. The finally block shuts the
 * member down even when a step throws.
 */
package de.zenrono.cloudconductor.client.example;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.nio.Address;

import de.zenrono.cloudconductor.client.CCClientRegistry;
import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.ICCClientConstants;
import de.zenrono.cloudconductor.client.beans.CCServiceClientBean;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.internal.CCClientConnector;

import java.util.Properties;

/**
 * Publishes a service, depends on it, joins a group and a leader group, and prints what it finds,
 * against one embedded Hazelcast member on loopback.
 */
public class CCClientExample {

	public static void main(String[] args) throws Exception {
		// The cluster's part: one member on 127.0.0.1, started as the tests start it.
		HazelcastInstance member = EmbeddedMember.start();
		try {
			Address address = member.getCluster().getLocalMember().getAddress();
			// Only host and group name are set, unlike EmbeddedMember.propertiesOf, so lease
			// timing falls back to the defaults that CCClientConnectorTest asserts: refresh 1,
			// delay 2 and TTL 5 seconds.
			Properties properties = new Properties();
			properties.setProperty(ICCClientConstants.HZ_HOST, address.getHost() + ":" + address.getPort());
			properties.setProperty(ICCClientConstants.HZ_GROUP_NAME, member.getConfig().getGroupConfig().getName());
			CCClientRegistry.setConnector(CCClientConnector.create(properties));
			ICCClientConnector connector = CCClientRegistry.getConnector();

			CCServiceClientBean bean = new CCServiceClientBean(connector, "example-client", "example-service");
			bean.registerAndStart();
			ICCServiceDependencyManager dependency = connector.createServiceDependencyManager("example-service", false);
			// The bean above already published example-service, so this wait is expected to
			// succeed within 5000 ms; a null result would make the next line throw a
			// NullPointerException.
			ICCServiceClient host = dependency.waitOnAvailable(5000);
			System.out.println("Host of example-service: " + host.getClientName() + " at " + host.getIp() + ", " + host.getState());

			ICCGroupManager group = connector.createGroupManager("example-client", "example-group");
			group.setOwnProperty("role", "example");
			group.register();
			for (ICCGroupMember groupMember : group.getMembers()) {
				System.out.println("Member of example-group: " + groupMember.getClientName() + " " + groupMember.getKvMap());
			}

			ICCLeaderManager leader = connector.createLeaderManager("example-client", "example-leaders");
			leader.register();
			// Polls for up to 10 seconds in 50 ms steps; the print below reports the outcome
			// either way instead of failing, which is why the current leader may be printed as
			// null.
			long deadline = System.currentTimeMillis() + 10000;
			while (!leader.isLeader() && (System.currentTimeMillis() < deadline)) {
				Thread.sleep(50);
			}
			ICCGroupMember currentLeader = leader.getCurrentLeader();
			System.out.println("Leads example-leaders: " + leader.isLeader() + ", current leader: " + (currentLeader == null ? null : currentLeader.getClientName()));

			ICCQueryInterface query = connector.createQueryInterface();
			System.out.println("Groups: " + query.getAllGroups() + ", leader groups: " + query.getAllLeaderGroups());

			// Tears down in reverse order of setup, every manager before the connector that
			// created it.
			leader.dispose();
			group.dispose();
			dependency.dispose();
			bean.unregister();
			connector.dispose();
		} finally {
			member.shutdown();
		}
	}

}
