package com.cydato.connect.runtime;

import com.cydato.connect.connector.Connector;
import com.cydato.connect.connector.ConnectorStatus;
import com.cydato.connect.connector.ConnectorType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe registry of all active connector instances.
 *
 * <p>Connectors are registered by their unique {@link Connector#connectorId()} and
 * can be retrieved, queried by state or type, or removed at runtime. The registry
 * also supports automatic discovery of connector implementations via Java's
 * {@link ServiceLoader} mechanism.
 *
 * <p>The internal storage is a {@link ConcurrentHashMap} for lock-free reads and
 * fine-grained write locking.
 */
public final class ConnectorRegistry {

    private static final Logger log = LoggerFactory.getLogger(ConnectorRegistry.class);

    private final ConcurrentHashMap<String, Connector> connectors = new ConcurrentHashMap<>();

    /**
     * Registers a connector instance. If a connector with the same ID already exists,
     * it is replaced and the old instance is returned.
     *
     * @param connector the connector to register; must not be null
     * @return the previously registered connector with the same ID, or null
     * @throws NullPointerException if connector or its ID is null
     */
    public Connector register(Connector connector) {
        Objects.requireNonNull(connector, "connector must not be null");
        String id = connector.connectorId();
        Objects.requireNonNull(id, "connector.connectorId() must not be null");

        // A second registration with the same ID silently replaces the first. The old instance is
        // only returned, not stopped or changed here.
        Connector previous = connectors.put(id, connector);
        if (previous != null) {
            log.info("Replaced connector '{}' (previous type={})", id, previous.type());
        } else {
            log.info("Registered connector '{}' (type={})", id, connector.type());
        }
        return previous;
    }

    /**
     * Removes a connector from the registry by its unique identifier.
     *
     * @param connectorId the connector identifier; must not be null
     * @return the removed connector, or null if no connector with that ID exists
     * @throws NullPointerException if connectorId is null
     */
    public Connector unregister(String connectorId) {
        Objects.requireNonNull(connectorId, "connectorId must not be null");
        Connector removed = connectors.remove(connectorId);
        if (removed != null) {
            log.info("Unregistered connector '{}'", connectorId);
        } else {
            log.debug("No connector found to unregister with id '{}'", connectorId);
        }
        return removed;
    }

    /**
     * Retrieves a connector by its unique identifier.
     *
     * @param connectorId the connector identifier; must not be null
     * @return the connector wrapped in an Optional, or empty if not found
     * @throws NullPointerException if connectorId is null
     */
    public Optional<Connector> get(String connectorId) {
        Objects.requireNonNull(connectorId, "connectorId must not be null");
        return Optional.ofNullable(connectors.get(connectorId));
    }

    /**
     * Returns an unmodifiable list of all currently registered connectors.
     *
     * @return list of all registered connectors
     */
    public List<Connector> getAll() {
        // This is a snapshot. Later registrations and removals do not affect the returned list.
        return List.copyOf(connectors.values());
    }

    /**
     * Returns all connectors of the specified type.
     *
     * @param type the connector type to filter by; must not be null
     * @return list of connectors matching the given type
     * @throws NullPointerException if type is null
     */
    public List<Connector> getByType(ConnectorType type) {
        Objects.requireNonNull(type, "type must not be null");
        // Iteration over the live map is weakly consistent. Connectors added or removed during the
        // stream may or may not be included.
        return connectors.values().stream()
                .filter(c -> c.type() == type)
                .toList();
    }

    /**
     * Finds all connectors in the specified state.
     *
     * @param state the connector state to filter by; must not be null
     * @return list of connectors in the given state
     * @throws NullPointerException if state is null
     */
    public List<Connector> findByStatus(ConnectorStatus.State state) {
        Objects.requireNonNull(state, "state must not be null");
        // status() is called on each connector at filter time, so the result reflects states at
        // slightly different moments.
        return connectors.values().stream()
                .filter(c -> c.status().state() == state)
                .toList();
    }

    /**
     * Returns the number of connectors registered in this registry.
     *
     * @return total connector count
     */
    public int size() {
        return connectors.size();
    }

    /**
     * Returns true if a connector with the given ID is registered.
     *
     * @param connectorId the connector identifier; must not be null
     * @return true if the connector exists
     */
    public boolean contains(String connectorId) {
        // ConcurrentHashMap rejects null keys, so a null ID throws NullPointerException here as
        // well.
        return connectors.containsKey(connectorId);
    }

    /**
     * Uses Java's ServiceLoader mechanism to auto-discover and register all available
     * {@link Connector} implementations on the classpath.
     *
     * <p>Connectors that fail to load are logged but do not abort discovery of other
     * connectors.
     *
     * @return the number of connectors discovered and registered
     */
    public int discoverConnectors() {
        int count = 0;
        ServiceLoader<Connector> loader = ServiceLoader.load(Connector.class);

        // All providers are collected before any is instantiated. Each provider.get() then creates
        // a new instance inside its own try block.
        for (ServiceLoader.Provider<Connector> provider : loader.stream().toList()) {
            try {
                Connector connector = provider.get();
                register(connector);
                // The count includes registrations that replaced an existing ID. Two providers
                // with the same connectorId both count, but only the later one stays registered.
                count++;
                log.info("Discovered connector '{}' (class={}, type={})",
                        connector.connectorId(), provider.type().getName(), connector.type());
            } catch (Exception | ServiceConfigurationError e) {
                log.error("Failed to load connector from provider {}: {}",
                        provider.type().getName(), e.getMessage(), e);
            }
        }

        log.info("ServiceLoader discovery complete: {} connectors registered", count);
        return count;
    }

    /**
     * Clears all connectors from the registry. Use with caution.
     */
    public void clear() {
        // The size is read before clearing, so with concurrent registrations the logged count may
        // not match what was actually removed.
        int size = connectors.size();
        connectors.clear();
        log.info("Cleared {} connectors from registry", size);
    }
}
