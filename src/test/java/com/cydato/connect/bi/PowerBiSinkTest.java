package com.cydato.connect.bi;

import com.cydato.connect.StreamFlowConnect;
import com.cydato.stubs.HttpStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.cydato.connect.VendorHarness.*;

class PowerBiSinkTest {

    @Test
    void recordsOnTheTopicArePushedAsRows(@TempDir Path dir) throws Exception {
        try (HttpStandIn vendor = new HttpStandIn(0).start();
             StreamFlowConnect app = start(dir, "powerbi-sink", "bi-rows",
                     "powerbi.push.url: %s/beta/tenant/datasets/ds1/rows?key=k%%3D", vendor.url())) {
            publish(app, "bi-rows", "u1", "{\"plan\":\"pro\",\"seats\":3}", TS);
            awaitDelivered(app, "powerbi-sink", 1);
            assertRequest(vendor, "/beta/tenant/datasets/ds1/rows", "?key=k%3D", List.of("[{\"plan\":\"pro\",\"seats\":3}]"));
        }
    }
}
