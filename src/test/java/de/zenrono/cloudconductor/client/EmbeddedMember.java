package de.zenrono.cloudconductor.client;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.nio.Address;

import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Starts one embedded Hazelcast member per test class that talks on loopback only, and builds the
 * connector properties from its real address with the short lease timing of the tests.
 */
public abstract class EmbeddedMember {

	/**
	 * Upper bound for await, well above the 2000 ms lease TTL used by the tests.
	 */
	private static final long DEADLINE_MILLIS = 15000;

	protected static HazelcastInstance member;
	protected static Properties properties;

	/**
	 * Runs once per subclass, so all tests of a class share one member and its maps; the tests use
	 * distinct map names to stay apart.
	 */
	@BeforeClass
	public static void startMember() {
		EmbeddedMember.member = EmbeddedMember.start();
		EmbeddedMember.properties = EmbeddedMember.propertiesOf(EmbeddedMember.member);
	}

	@AfterClass
	public static void stopMember() {
		EmbeddedMember.member.shutdown();
	}

	/**
	 * A member with multicast and TCP/IP join off, no phone-home, bound to 127.0.0.1.
	 */
	public static HazelcastInstance start() {
		// Set both as system property and in the config, so phone-home is off whichever of the two
		// is read.
		System.setProperty("hazelcast.phone.home.enabled", "false");
		System.setProperty("hazelcast.logging.type", "slf4j");
		Config config = new Config();
		config.setProperty("hazelcast.phone.home.enabled", "false");
		// Loopback only; propertiesOf reads back the real host and port instead of assuming a
		// default port.
		config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
		JoinConfig join = config.getNetworkConfig().getJoin();
		// With both joins off the member never looks for peers and forms a cluster of one.
		join.getMulticastConfig().setEnabled(false);
		join.getTcpIpConfig().setEnabled(false);
		return Hazelcast.newHazelcastInstance(config);
	}

	public static Properties propertiesOf(HazelcastInstance member) {
		Address address = member.getCluster().getLocalMember().getAddress();
		Properties props = new Properties();
		props.setProperty(ICCClientConstants.HZ_HOST, address.getHost() + ":" + address.getPort());
		props.setProperty(ICCClientConstants.HZ_GROUP_NAME, member.getConfig().getGroupConfig().getName());
		// Lease timing in milliseconds: refresh every 300, first refresh after 0, TTL 2000.
		props.setProperty(ICCClientConstants.HZ_LEASE_TIMEUNIT, "MILLISECONDS");
		props.setProperty(ICCClientConstants.HZ_LEASE_REFRESH_TIME, "300");
		props.setProperty(ICCClientConstants.HZ_LEASE_REFRESH_DELAY, "0");
		props.setProperty(ICCClientConstants.HZ_LEASE_TTL, "2000");
		return props;
	}

	/**
	 * Polls the condition until it holds, and fails once the deadline has passed.
	 */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + EmbeddedMember.DEADLINE_MILLIS;
		while (!condition.call()) {
			// Checked only after a failed poll, so a condition already true never fails.
			if (System.currentTimeMillis() > deadline) {
				Assert.fail("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

}
