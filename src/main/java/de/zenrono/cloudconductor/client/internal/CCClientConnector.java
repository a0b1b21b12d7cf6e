/*
 * Implements the connector on a Hazelcast instance that is either supplied by the caller or built
 * from properties and then owned. The constructor starts two single-thread schedulers. One calls
 * publish on every registered IPublishable at the lease refresh rate. The other removes group and
 * service map entries whose publishing time is older than the lease TTL. Objects reach these loops
 * through the package-private register methods; dependency and group managers are added to the
 * cleaning list when created. Hazelcast lifecycle events are forwarded to connection callbacks.
 * dispose stops both schedulers, removes the listener and shuts Hazelcast down only when this
 * connector created it.
 */
package de.zenrono.cloudconductor.client.internal;

import com.google.common.base.Preconditions;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.LifecycleEvent;
import com.hazelcast.core.LifecycleListener;

import de.zenrono.cloudconductor.client.ICCClientConstants;
import de.zenrono.cloudconductor.client.control.ICCClientConnector;
import de.zenrono.cloudconductor.client.control.ICCGroupManager;
import de.zenrono.cloudconductor.client.control.ICCLeaderManager;
import de.zenrono.cloudconductor.client.control.ICCQueryInterface;
import de.zenrono.cloudconductor.client.control.ICCServiceClientManager;
import de.zenrono.cloudconductor.client.control.ICCServiceDependencyManager;
import de.zenrono.cloudconductor.client.data.CCConnectionState;
import de.zenrono.cloudconductor.client.data.ICCGroupMember;
import de.zenrono.cloudconductor.client.data.ICCServiceClient;
import de.zenrono.cloudconductor.client.event.ICCConnectionCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CCClientConnector implements ICCClientConnector {
    
    /**
     * Uses the caller's instance and leaves ownership with the caller, so dispose will not shut it
     * down.
     */
    public static final ICCClientConnector create(HazelcastInstance hz, Properties properties) {
        Preconditions.checkNotNull(hz);
        Preconditions.checkNotNull(properties);
        
        return new CCClientConnector(hz, properties, false);
    }
    
    /**
     * Builds a Hazelcast client from hz.host and hz.group.name in the given properties and owns
     * it, so dispose shuts it down.
     */
    public static final ICCClientConnector create(Properties properties) {
        Preconditions.checkNotNull(properties);
        
        return new CCClientConnector(createDefaultHazelcastInstance(properties), properties, true);
    }
    
    /**
     * Same as the properties variant but reads JVM system properties, so hz.host must be set there
     * because its value is split on commas.
     */
    public static final ICCClientConnector create() {
        Properties properties = System.getProperties();
        return new CCClientConnector(createDefaultHazelcastInstance(properties), properties, true);
    }
    
    
    /**
     * Runs on the publisher scheduler. Each publishable is called in turn, and an exception from
     * one is logged so the rest still publish and the periodic task is not cancelled by a thrown
     * exception.
     */
    private final class PublishingRunner implements Runnable {
        @Override
        public void run() {
            for (IPublishable p : CCClientConnector.this.publishables) {
                try {
                    p.publish();
                } catch (Exception e) {
                    CCClientConnector.logger.error("Encountered unhandled exception while publishing infos from CCClientConnector.", e);
                }
            }
        }
    }
    
    /**
     * Runs on the cleaner scheduler: collects the distinct service and group names of the
     * registered objects, then deletes entries not refreshed within the TTL from the Hazelcast map
     * of each name.
     */
    private final class CleanerRunner implements Runnable {
        
        @Override
        public void run() {
            try {
                // Sets remove duplicate names, so a map shared by several registered objects is
                // scanned once per run; null names are skipped.
                Set<String> services = new HashSet<String>();
                Set<String> groups = new HashSet<String>();
                for (IRequireCleaning rc : CCClientConnector.this.toBeCleaned) {
                    if (rc.getServiceName() != null) {
                        services.add(rc.getServiceName());
                    }
                    if (rc.getGroupName() != null) {
                        groups.add(rc.getGroupName());
                    }
                }
                for (String group : groups) {
                    // Stale keys are collected first and removed after the loop, so the entry set
                    // is not changed while it is being iterated.
                    Set<String> staleGroups = new HashSet<String>();
                    IMap<String, CCGroupMember> groupMap = CCClientConnector.this.getHzInstance().getMap(group);
                    for (Map.Entry<String, CCGroupMember> entry : groupMap.entrySet()) {
                        if (!CCClientConnector.this.isAlive(entry.getValue())) {
                            staleGroups.add(entry.getKey());
                        }
                    }
                    for (String staleGroup : staleGroups) {
                        groupMap.remove(staleGroup);
                    }
                }
                for (String service : services) {
                    Set<String> staleServices = new HashSet<String>();
                    IMap<String, CCServiceClient> serviceMap = CCClientConnector.this.getHzInstance().getMap(service);
                    for (Map.Entry<String, CCServiceClient> entry : serviceMap.entrySet()) {
                        if (!CCClientConnector.this.isAlive(entry.getValue())) {
                            staleServices.add(entry.getKey());
                        }
                    }
                    for (String staleService : staleServices) {
                        serviceMap.remove(staleService);
                    }
                }
            } catch (Exception e) {
                // Any failure aborts the whole run; the next scheduled run, one TTL period later,
                // starts over from scratch.
                CCClientConnector.logger.warn("Failed clean run. Will retry in ttl time.", e);
            }
        }

    }
    
    /**
     * Maps CLIENT_CONNECTED to connected and SHUTDOWN to disconnected and drops every other state,
     * so suspended is never fired from here.
     */
    private final class HZLifeCycleListener implements LifecycleListener {

        @Override
        public void stateChanged(LifecycleEvent event) {
            switch (event.getState()) {
                case CLIENT_CONNECTED:
                    fireConnectionState(CCConnectionState.connected);
                    break;
                
                case SHUTDOWN:
                    logger.error("Hazelcast disconnected. Broken.");
                    fireConnectionState(CCConnectionState.disconnected);
                    break;
                
                default:
                    // ignore
            }
        }
        
    }
    
    private static final Logger logger = LoggerFactory.getLogger(CCClientConnector.class);
    
    /**
     * Copy-on-write lists let the scheduler threads and lifecycle events iterate while other
     * threads add or remove entries, with no locking and no ConcurrentModificationException.
     */
    private final List<ICCConnectionCallback> connectionCallbacks = new CopyOnWriteArrayList<ICCConnectionCallback>();
    private final List<IRequireCleaning> toBeCleaned = new CopyOnWriteArrayList<IRequireCleaning>();
    private final List<IPublishable> publishables = new CopyOnWriteArrayList<IPublishable>();
    /**
     * Single-thread executors, so publish runs never overlap each other and clean runs never
     * overlap each other.
     */
    private final ScheduledExecutorService publisherService = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService cleanerService = Executors.newSingleThreadScheduledExecutor();
    private final HazelcastInstance hzInstance;
    /**
     * Registration id returned by Hazelcast, needed to remove the listener in dispose.
     */
    private final String hzListenerId;
    
    private final CCTimingConfig timingConfig;
    /**
     * True only when this connector created the Hazelcast instance; it decides whether dispose
     * shuts the instance down.
     */
    private final boolean ownHzInstance;
    
    
    public CCClientConnector(HazelcastInstance instance, Properties properties) {
        this(instance, properties, false);
    }
    
    public CCClientConnector(HazelcastInstance instance, Properties properties, boolean ownHzInstance) {
        this.ownHzInstance = ownHzInstance;
        this.hzInstance = instance;
        // Must be read before scheduling below, which takes the delay, periods and time unit from
        // it.
        this.timingConfig = CCTimingConfig.createFromProperties(properties);
        
        // Example: with delay 5, refresh time 10 and TTL 30 in seconds, publishing runs at 5s,
        // 15s, 25s and so on, and cleaning runs at 5s, 35s, 65s. An entry is purged only after
        // more than 30s without a refresh, which is roughly three missed publishes.
        this.publisherService.scheduleAtFixedRate(new PublishingRunner(), this.timingConfig.getLeaseRefreshDelay(), this.timingConfig.getLeaseRefreshTime(), this.timingConfig.getLeaseTimeUnit());
        this.cleanerService.scheduleAtFixedRate(new CleanerRunner(), this.timingConfig.getLeaseRefreshDelay(), this.timingConfig.getLeaseTTL(), this.timingConfig.getLeaseTimeUnit());
        
        // Registered after both schedulers have started; the returned id is kept for removal in
        // dispose.
        this.hzListenerId = instance.getLifecycleService().addLifecycleListener(new HZLifeCycleListener());
    }
    
    @Override
    public ICCQueryInterface createQueryInterface() {
        // Each call returns a new query object that shares this connector's Hazelcast instance.
        return new CCQueryInterface(this.hzInstance);
    }
    
    @Override
    public ICCServiceDependencyManager createServiceDependencyManager(String serviceName, boolean overallUnique) {
        // Added to the cleaning list, so stale providers of this service are purged even when this
        // client only consumes it.
        CCServiceDependencyManager dm = new CCServiceDependencyManager(this, serviceName, overallUnique);
        this.registerToBeCleaned(dm);
        return dm;
    }
    
    @Override
    public ICCLeaderManager createLeaderManager(String clientName, String leaderGroupName) throws UnknownHostException {
        // Not added to the cleaning list here; host name and address come from a local host lookup
        // on each call.
        return new CCLeaderManager(this, clientName, leaderGroupName, InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress());
    }
    
    @Override
    public ICCGroupManager createGroupManager(String clientName, String groupName) throws UnknownHostException {
    	CCGroupManager manager = new CCGroupManager(this, clientName, groupName, InetAddress.getLocalHost().getHostName(), InetAddress.getLocalHost().getHostAddress());
        // Registering the group manager makes the cleaner purge stale members from the map named
        // after its group.
        this.registerToBeCleaned(manager);
        return manager;
    }
    
    @Override
    public ICCServiceClientManager createServiceClientManager(String clientName, String serviceName) throws UnknownHostException {
        // Not added to the cleaning list here; the local host is resolved on each call.
        return new CCServiceClientManager(this, clientName, serviceName, InetAddress.getLocalHost().getHostAddress(), InetAddress.getLocalHost().getHostName());
    }
    
    
    /**
     * Package-private, so only classes in this package can join the publish loop; an entry added
     * here is visited on the next publisher run.
     */
    void registerPublishable(IPublishable p) {
        this.publishables.add(p);
    }
    
    void unregisterPublishable(IPublishable p) {
        this.publishables.remove(p);
    }
    
    /**
     * Adds a source of names for the cleaner. A duplicate add lists the object twice, but its
     * names are still scanned once per run.
     */
    void registerToBeCleaned(IRequireCleaning rc) {
        this.toBeCleaned.add(rc);
    }
    
    void unregisterToBeCleaned(IRequireCleaning rc) {
        this.toBeCleaned.remove(rc);
    }
    
    
    @Override
    public void addConnectionCallback(ICCConnectionCallback callback) {
        this.connectionCallbacks.add(callback);
    }
    
    @Override
    public void removeConnectionCallback(ICCConnectionCallback callback) {
        this.connectionCallbacks.remove(callback);
    }
    
    /**
     * No exception handling, so an exception thrown by a callback propagates and the later
     * callbacks are skipped.
     */
    private void fireConnectionState(CCConnectionState state) {
        for (ICCConnectionCallback callback : this.connectionCallbacks) {
            callback.connectionStateChanged(state);
        }
    }
    
    
    
    @Override
    public void dispose() {
        // Shutdown cancels future periodic runs but does not clear the registered lists.
        this.publisherService.shutdown();
        this.cleanerService.shutdown();
        this.hzInstance.getLifecycleService().removeLifecycleListener(this.hzListenerId);
        if (this.ownHzInstance) {
            // Only an instance built by the create methods without an instance argument, or passed
            // with ownHzInstance set to true, is shut down here.
            this.hzInstance.getLifecycleService().shutdown();
        }
    }
    
    HazelcastInstance getHzInstance() {
        return this.hzInstance;
    }
    
    CCTimingConfig getTimingConfig() {
        return this.timingConfig;
    }
    
    
    /**
     * Alive while the last publish lies within the TTL converted to milliseconds. Example: TTL 30
     * seconds gives 30000; published at 100000 and checked at 130000 gives 30000 <= 30000, so the
     * member is alive, while at 130001 it is stale.
     */
    boolean isAlive(ICCGroupMember host) {
        long currentTime = System.currentTimeMillis();
        long ttlMillis = this.timingConfig.getLeaseTimeUnit().toMillis(this.timingConfig.getLeaseTTL());
        return currentTime - host.getPublishingTimeInMillis() <= ttlMillis;
    }
    
    /**
     * Same rule for service clients; the two overloads differ only in parameter type.
     */
    boolean isAlive(ICCServiceClient host) {
        long currentTime = System.currentTimeMillis();
        long ttlMillis = this.timingConfig.getLeaseTimeUnit().toMillis(this.timingConfig.getLeaseTTL());
        return currentTime - host.getPublishingTimeInMillis() <= ttlMillis;
    }
    
    /**
     * hz.host is a comma-separated address list, so "a:5701,b:5701" gives two addresses, and a
     * missing hz.host makes split throw a NullPointerException. The client makes up to 10
     * connection attempts, 10 apart in Hazelcast's millisecond unit, each timing out after 2000
     * ms.
     */
    private static HazelcastInstance createDefaultHazelcastInstance(Properties properties) {
        ClientConfig clientConfig = new ClientConfig();
        ClientNetworkConfig cnc = clientConfig.getNetworkConfig();
        
        String host = properties.getProperty(ICCClientConstants.HZ_HOST);
        clientConfig.getGroupConfig().setName(properties.getProperty(ICCClientConstants.HZ_GROUP_NAME));
        cnc.addAddress(host.split(","));
        
        cnc.setConnectionAttemptLimit(10);
        cnc.setConnectionAttemptPeriod(10);
        cnc.setConnectionTimeout(2000);
        return HazelcastClient.newHazelcastClient(clientConfig);
    }
    
}
