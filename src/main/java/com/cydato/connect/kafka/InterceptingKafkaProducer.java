package com.cydato.connect.kafka;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka producer adapter that wraps a {@link KafkaProducerAdapter} with an interceptor chain.
 *
 * <p>Interceptors are invoked in order on {@code onSend}. If any interceptor returns {@code false},
 * the message is dropped (returns a failed future). On acknowledgment, all interceptors are notified
 * in order of delivery success/failure.</p>
 *
 * <h3>Interceptor chain</h3>
 * <pre>{@code
 * send(topic, key, value, headers)
 *   -> interceptor[0].onSend()  → false? return failed future
 *   -> interceptor[1].onSend()  → false? return failed future
 *   -> ...
 *   -> delegate.send(topic, key, value, headers)
 *   -> interceptor[0].onAcknowledge()
 *   -> interceptor[1].onAcknowledge()
 *   -> ...
 * }</pre>
 */
public class InterceptingKafkaProducer implements KafkaProducerAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(InterceptingKafkaProducer.class);

    private final KafkaProducerAdapter delegate;
    private final List<ProducerInterceptor> interceptors;

    /**
     * Creates an intercepting producer that wraps the given delegate.
     *
     * @param delegate     the underlying producer adapter to delegate to
     * @param interceptors the ordered list of interceptors
     */
    public InterceptingKafkaProducer(KafkaProducerAdapter delegate, List<ProducerInterceptor> interceptors) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        // List.copyOf fixes the interceptor order at construction and throws on null elements.
        this.interceptors = List.copyOf(Objects.requireNonNull(interceptors, "interceptors"));
    }

    /**
     * Interceptors edit a copy of the headers (null becomes empty). Their changes reach later
     * interceptors and the delegate but never the caller's map. Acknowledgments run when the
     * delegate's future completes, on whichever thread completes it.
     */
    @Override
    public CompletableFuture<ProduceResult> send(String topic, String key, byte[] value,
                                                  Map<String, String> headers) {
        // Defensive copy of headers to prevent interceptor mutations from leaking
        Map<String, String> mutableHeaders = headers != null ? new HashMap<>(headers) : new HashMap<>();

        // Run onSend interceptors in order
        for (ProducerInterceptor interceptor : interceptors) {
            try {
                if (!interceptor.onSend(topic, key, value, mutableHeaders)) {
                    // A rejection stops the chain, so later interceptors never see onSend. Every
                    // interceptor still receives onAcknowledge with a null result.
                    InterceptorRejectedException rejection = new InterceptorRejectedException(
                        "Send rejected by interceptor: " + interceptor.getClass().getSimpleName());
                    // Still notify acknowledge with the error
                    notifyAcknowledge(topic, null, rejection);
                    return CompletableFuture.failedFuture(rejection);
                }
            } catch (InterceptorRejectedException e) {
                // An interceptor that throws this exception itself propagates it out of send. No
                // failed future is returned and no acknowledgment is sent.
                throw e;
            } catch (Exception e) {
                // Any other exception counts as acceptance, and the send continues.
                LOG.warn("Interceptor {} threw on onSend: {}", interceptor.getClass().getSimpleName(), e.getMessage());
                // Continue with remaining interceptors
            }
        }

        // Delegate to the underlying producer and notify acknowledgment
        return delegate.send(topic, key, value, mutableHeaders)
            .whenComplete((result, error) -> notifyAcknowledge(topic, result, error));
    }

    /**
     * Notifies all interceptors of a send acknowledgment (success or failure).
     */
    private void notifyAcknowledge(String topic, ProduceResult result, Throwable error) {
        for (ProducerInterceptor interceptor : interceptors) {
            try {
                // One failing interceptor does not stop the others from being notified.
                interceptor.onAcknowledge(topic, result, error);
            } catch (Exception e) {
                LOG.warn("Interceptor {} threw on onAcknowledge: {}",
                    interceptor.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    @Override
    public void flush() {
        delegate.flush();
    }

    @Override
    public void close() {
        delegate.close();
    }

    /**
     * Thrown when an interceptor rejects a send.
     */
    public static class InterceptorRejectedException extends RuntimeException {
        public InterceptorRejectedException(String message) {
            super(message);
        }
    }
}
