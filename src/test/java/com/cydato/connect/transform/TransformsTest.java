package com.cydato.connect.transform;

import com.cydato.connect.sink.SinkRecord;
import com.cydato.connect.source.SourceRecord;
import com.cydato.connect.source.sdk.MessageTransform.TransformResult;
import com.cydato.connect.source.sdk.TransformChain;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class TransformsTest {

    static SourceRecord source(String topic, Map<String, String> headers) {
        return new SourceRecord(topic, "k", "{}".getBytes(), headers, Map.of(), Map.of(), 1L);
    }

    @Test
    void filterKeepsMatchingTopicsAndHeadersAndNegates() {
        FilterTransform<SourceRecord> filter = FilterTransform.forSource();
        filter.configure(Map.of("topic.pattern", "orders-.*", "header.key", "region", "header.value.pattern", "eu|us"));
        assertEquals("orders-1", filter.apply(source("orders-1", Map.of("region", "eu"))).topic());
        assertNull(filter.apply(source("orders-1", Map.of("region", "apac"))));
        assertNull(filter.apply(source("payments", Map.of("region", "eu"))));
        FilterTransform<SinkRecord> negated = FilterTransform.forSink();
        negated.configure(Map.of("topic.pattern", "orders-.*", "negate", "true"));
        assertNull(negated.apply(new SinkRecord("orders-1", 0, "k", null, Map.of(), 0, 0)));
    }

    @Test
    void headerEnrichAddsStaticHeadersAndKeepsExistingOnesOnlyWhenNotOverwriting() {
        HeaderEnrichTransform<SourceRecord> overwrite = HeaderEnrichTransform.forSource();
        overwrite.configure(Map.of("headers", Map.of("env", "prod"), "header.team", "core"));
        assertEquals(Map.of("env", "prod", "team", "core"), overwrite.apply(source("t", Map.of("env", "dev"))).headers());
        HeaderEnrichTransform<SourceRecord> keep = HeaderEnrichTransform.forSource();
        keep.configure(Map.of("header.env", "prod", "overwrite", "false"));
        assertEquals(Map.of("env", "dev"), keep.apply(source("t", Map.of("env", "dev"))).headers());
    }

    @Test
    void renameTopicRewritesOnlyWholeMatches() {
        RenameTopicTransform<SourceRecord> rename = RenameTopicTransform.forSource();
        rename.configure(Map.of("pattern", "(.*)-raw", "replacement", "$1-clean"));
        assertEquals("orders-clean", rename.apply(source("orders-raw", Map.of())).topic());
        rename.configure(Map.of("pattern", "(.*)", "replacement", "$1-v2"));   // replaced once, not once more at the end
        assertEquals("orders-v2", rename.apply(source("orders", Map.of())).topic());
        rename.configure(Map.of("pattern", "(.*)-raw", "replacement", "$1-clean"));
        SourceRecord untouched = source("orders-raw-x", Map.of());
        assertSame(untouched, rename.apply(untouched));
    }

    @Test
    void sdkChainFiltersEnrichesAndMasksInOrder() {
        TransformChain chain = TransformChain.fromConfig(Map.of(
                "transforms", "drop, tag, mask",
                "transforms.drop.type", "filter", "transforms.drop.not.contains", "test",
                "transforms.tag.type", "header-enrich", "transforms.tag.header.source", "crm",
                "transforms.mask.type", "mask-fields", "transforms.mask.fields", "ssn"), Map.of());
        assertEquals(3, chain.size());
        TransformResult r = chain.apply("k", "{\"ssn\":\"123-45\",\"name\":\"a\"}".getBytes(), Map.of());
        assertEquals("{\"ssn\":\"***\",\"name\":\"a\"}", new String(r.payload()));
        assertEquals("{\"ssn\":\"***\",\"name\":\"b\"}",   // an escaped quote does not end the value
                new String(chain.apply("k", "{\"ssn\":\"12\\\"34\",\"name\":\"b\"}".getBytes(), Map.of()).payload()));
        assertEquals(Map.of("source", "crm"), r.headers());
        assertNull(chain.apply("k", "{\"name\":\"test\"}".getBytes(), Map.of()));
    }
}
