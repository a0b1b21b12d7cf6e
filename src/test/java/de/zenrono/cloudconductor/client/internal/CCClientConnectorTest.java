/*
 * Integration tests of the connector against the embedded member that EmbeddedMember starts for
 * this class. Counting the member's connected clients shows that each create variant opens its own
 * client and that dispose closes it. Other tests check the timing defaults and the rejection of an
 * unknown time unit. They also check that a connection callback hears of the shutdown of a
 * caller-supplied instance while a removed callback does not. The last test checks that the
 * background cleaner drops entries with an old publishing time while live registrations stay.
 */
package de.zenrono.cloudconductor.client.internal;

import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceNotActiveException;
import com.hazelcast.core.IMap;

import de.zenrono.cloudconductor.client.EmbeddedMember;
import de.zenrono.cloudconductor.client.ICCClientConstants;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.data.CCConnectionState;
import de.zenrono.cloudconductor.client.event.ICCConnectionCallback;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class CCClientConnectorTest extends EmbeddedMember {

	/**
	 * Tests compare this with a count taken at their start, so clients left connected by other
	 * tests in this class do not matter.
	 */
	private static int connectedClients() {
		return EmbeddedMember.member.getClientService().getConnectedClients().size();
	}

	@Test
	public void createConnectsOwnClientAndDisposeShutsItDown() throws Exception {
		int before = CCClientConnectorTest.connectedClients();
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		// The member sees the new client asynchronously, so the count is polled rather than
		// asserted at once.
		EmbeddedMember.await("client from create(Properties)", () -> CCClientConnectorTest.connectedClients() == before + 1);
		connector.dispose();
		EmbeddedMember.await("client shut down", () -> CCClientConnectorTest.connectedClients() == before);

		// The no-argument create is expected to find the same keys among the system properties;
		// the finally block clears them again so later tests see none.
		for (String key : EmbeddedMember.properties.stringPropertyNames()) {
			System.setProperty(key, EmbeddedMember.properties.getProperty(key));
		}
		try {
			connector = CCClientConnector.create();
			EmbeddedMember.await("client from create()", () -> CCClientConnectorTest.connectedClients() == before + 1);
			connector.dispose();
			EmbeddedMember.await("client shut down", () -> CCClientConnectorTest.connectedClients() == before);
		} finally {
			for (String key : EmbeddedMember.properties.stringPropertyNames()) {
				System.clearProperty(key);
			}
		}
	}

	@Test
	public void timingConfigDefaultsAndUnknownUnit() {
		// With no keys set, the expected defaults are refresh 1, delay 2 and TTL 5 in SECONDS,
		// against 300, 0 and 2000 MILLISECONDS from propertiesOf.
		CCTimingConfig defaults = CCTimingConfig.createFromProperties(new Properties());
		Assert.assertEquals(1, defaults.getLeaseRefreshTime());
		Assert.assertEquals(2, defaults.getLeaseRefreshDelay());
		Assert.assertEquals(5, defaults.getLeaseTTL());
		Assert.assertEquals(TimeUnit.SECONDS, defaults.getLeaseTimeUnit());

		Properties props = new Properties();
		// An unknown unit name must raise IllegalArgumentException rather than fall back to the
		// default unit.
		props.setProperty(ICCClientConstants.HZ_LEASE_TIMEUNIT, "FORTNIGHTS");
		try {
			CCTimingConfig.createFromProperties(props);
			Assert.fail("unknown time unit accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}

	@Test
	public void callbackToldOfShutdownOfCallersInstance() throws Exception {
		// The client is built by hand so that the test owns the instance passed to create and can
		// shut it down from outside.
		ClientConfig config = new ClientConfig();
		config.getGroupConfig().setName(EmbeddedMember.properties.getProperty(ICCClientConstants.HZ_GROUP_NAME));
		config.getNetworkConfig().addAddress(EmbeddedMember.properties.getProperty(ICCClientConstants.HZ_HOST));
		HazelcastInstance instance = HazelcastClient.newHazelcastClient(config);
		ICCClientConnector connector = CCClientConnector.create(instance, EmbeddedMember.properties);
		List<CCConnectionState> told = new CopyOnWriteArrayList<>();
		List<CCConnectionState> removedTold = new CopyOnWriteArrayList<>();
		// Keeping the callback in one variable hands add and remove the same reference; two
		// separate removedTold::add expressions would be different objects.
		ICCConnectionCallback removed = removedTold::add;
		connector.addConnectionCallback(told::add);
		connector.addConnectionCallback(removed);
		connector.removeConnectionCallback(removed);

		// Shutting down the instance from outside must deliver disconnected to the kept callback
		// and nothing to the removed one.
		instance.shutdown();
		EmbeddedMember.await("disconnected", () -> told.contains(CCConnectionState.disconnected));
		Assert.assertTrue(removedTold.isEmpty());
		try {
			connector.dispose();
		} catch (HazelcastInstanceNotActiveException e) {
			// its scheduled jobs are stopped; the shut down instance has no listener left to remove
		}
	}

	@Test
	public void cleanerRemovesStaleEntriesOfWatchedMaps() throws Exception {
		ICCClientConnector connector = CCClientConnector.create(EmbeddedMember.properties);
		// The dependency manager on clean-service and the group registration in clean-group are
		// what this test relies on to have both maps cleaned.
		connector.createServiceDependencyManager("clean-service", false);
		ICCGroupManager group = connector.createGroupManager("live", "clean-group");
		group.register();
		ICCServiceClientManager service = connector.createServiceClientManager("live", "clean-service");
		service.register();

		// A publishing time 60000 ms back is far past the 2000 ms TTL from propertiesOf, so both
		// hand-made entries are stale, while the live ones are republished every 300 ms.
		long old = System.currentTimeMillis() - 60000;
		CCServiceClient staleClient = new CCServiceClient();
		staleClient.setClientName("stale");
		staleClient.setServiceName("clean-service");
		staleClient.setKvMap(new HashMap<String, Serializable>());
		staleClient.setPublishingTimeInMillis(old);
		// Written straight into the member's maps, named after the service and the group, without
		// going through the client API.
		IMap<String, CCServiceClient> serviceMap = EmbeddedMember.member.getMap("clean-service");
		serviceMap.put("stale", staleClient);
		CCGroupMember staleMember = new CCGroupMember();
		staleMember.setClientName("stale");
		staleMember.setGroupName("clean-group");
		staleMember.setKvMap(new HashMap<String, Serializable>());
		staleMember.setPublishingTimeInMillis(old);
		IMap<String, CCGroupMember> groupMap = EmbeddedMember.member.getMap("clean-group");
		groupMap.put("stale", staleMember);

		// Polled up to the 15 second deadline of EmbeddedMember, since removal happens on the
		// cleaner's own schedule.
		EmbeddedMember.await("stale entries removed", () -> !serviceMap.containsKey("stale") && !groupMap.containsKey("stale"));
		Assert.assertTrue(serviceMap.containsKey("live"));
		Assert.assertTrue(groupMap.containsKey("live"));
		connector.dispose();
	}

}
