package com.cydato.connect.source.sdk;

import com.cydato.connect.source.sdk.transforms.FilterTransformSdk;
import com.cydato.connect.source.sdk.transforms.HeaderEnrichTransformSdk;
import com.cydato.connect.source.sdk.transforms.MaskFieldsTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inline transform chain for source connectors.
 * <p>
 * Transforms are applied sequentially between the connector's
 * {@code poll()} output and the {@link EventCollector#collect} write.
 * <p>
 * Built-in transforms (always available):
 * <ul>
 *   <li>{@code filter}</li>
 *   <li>{@code header-enrich}</li>
 *   <li>{@code mask-fields}</li>
 * </ul>
 * <p>
 * Additional transform factories can be passed to
 * {@link #fromConfig(Map, Map)}.
 *
 * @see MessageTransform
 */
public final class TransformChain implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TransformChain.class);

    private final List<MessageTransform> transforms;

    /** Registry of built-in transform factories. */
    private static final Map<String, Supplier<MessageTransform>> BUILTIN = Map.of(
            "filter", FilterTransformSdk::new,
            "header-enrich", HeaderEnrichTransformSdk::new,
            "mask-fields", MaskFieldsTransform::new
    );

    private TransformChain(List<MessageTransform> transforms) {
        // The copy is immutable and rejects null elements.
        this.transforms = List.copyOf(transforms);
    }

    /** Returns an empty (pass-through) transform chain. */
    public static TransformChain empty() {
        return new TransformChain(List.of());
    }

    /**
     * Build a transform chain from configuration.
     *
     * @param config  source config properties (keys stripped of prefix)
     * @param spiPlugins additional transform factories by type
     * @return configured transform chain
     */
    public static TransformChain fromConfig(Map<String, String> config,
                                             Map<String, Supplier<MessageTransform>> spiPlugins) {
        String transformNames = config.get("transforms");
        // With no "transforms" key the chain is empty, and the bridge then skips apply entirely.
        if (transformNames == null || transformNames.isBlank()) {
            return empty();
        }

        List<MessageTransform> chain = new java.util.ArrayList<>();
        Map<String, Supplier<MessageTransform>> allTypes = new java.util.HashMap<>(BUILTIN);
        if (spiPlugins != null) allTypes.putAll(spiPlugins);

        // Names apply in listed order; blanks from extra commas are skipped. A repeated name
        // builds a second instance with the same config.
        for (String name : transformNames.split(",")) {
            name = name.trim();
            if (name.isEmpty()) continue;

            String typeKey = "transforms." + name + ".type";
            String type = config.get(typeKey);
            // A missing or unknown type skips only that transform; the chain is built from the
            // rest.
            if (type == null) {
                log.warn("Transform '{}' has no type configured (missing {}), skipping", name, typeKey);
                continue;
            }

            Supplier<MessageTransform> factory = allTypes.get(type);
            if (factory == null) {
                log.warn("Unknown transform type '{}' for '{}'. Available: {}",
                        type, name, allTypes.keySet());
                continue;
            }

            // Extract per-transform config: transforms.<name>.<key> → <key>
            String prefix = "transforms." + name + ".";
            Map<String, String> transformConfig = new LinkedHashMap<>();
            for (var e : config.entrySet()) {
                // The prefix ends with a dot, so "mask" does not pick up keys of "masked". The
                // type key is left out: "transforms.mask.fields=password, ssn" gives fields =
                // "password, ssn".
                if (e.getKey().startsWith(prefix) && !e.getKey().equals(typeKey)) {
                    transformConfig.put(e.getKey().substring(prefix.length()), e.getValue());
                }
            }

            MessageTransform transform = factory.get();
            // An exception from configure escapes fromConfig, so the whole source fails to start.
            transform.configure(transformConfig);
            chain.add(transform);
            log.info("Added transform: {} (type={}, config={})", name, type, transformConfig.keySet());
        }

        return new TransformChain(chain);
    }

    /**
     * Apply all transforms sequentially. Returns null if any transform
     * drops the record.
     *
     * @param key     routing key
     * @param payload raw bytes
     * @param headers metadata headers
     * @return transformed result, or null if dropped
     */
    public MessageTransform.TransformResult apply(String key, byte[] payload,
                                                    Map<String, String> headers) {
        // Seeded with the input, so an empty chain returns it unchanged.
        var current = MessageTransform.TransformResult.passThrough(key, payload, headers);
        for (MessageTransform transform : transforms) {
            current = transform.apply(current.key(), current.payload(), current.headers());
            // After a drop, later transforms are not called.
            if (current == null) return null;
        }
        return current;
    }

    public boolean isEmpty() { return transforms.isEmpty(); }
    public int size() { return transforms.size(); }

    @Override
    public void close() {
        for (MessageTransform t : transforms) {
            // Exceptions are ignored so every transform still gets closed.
            try { t.close(); } catch (Exception ignored) {}
        }
    }
}
