// Stand-in for the hosting framework's API model: called members only.
package com.soltevo.nvpf.api.model.datastore.provisioning;

/** Names of the capabilities a storage capability profile holds, as stored in its data tuples. */
public class ProfileCapabilityEnum {

    public enum STORAGE_CAPABILITIES {
        PROTOCOL("protocol"),
        PLATFORM_TYPE("platformType"),
        SPACEEFFICIENCY("spaceEfficiency"),
        TIERING_POLICY("tieringPolicy"),
        COMPRESSION("compression"),
        DEDUPLICATION("deduplication"),
        ENCRYPTION("encryption"),
        MAX_THROUGHPUT_IOPS("maxThroughputIops"),
        ADAPTIVE_QOS("adaptiveQoS");

        private final String name;

        STORAGE_CAPABILITIES(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
