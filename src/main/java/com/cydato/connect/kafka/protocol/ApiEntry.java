package com.cydato.connect.kafka.protocol;

/**
 * Entry in the ApiVersions response.
 */
record ApiEntry(short key, short minVersion, short maxVersion) {}
