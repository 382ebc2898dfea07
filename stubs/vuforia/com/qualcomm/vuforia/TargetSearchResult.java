// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. A cloud result: the metadata is the target's content code.
package com.qualcomm.vuforia;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TargetSearchResult {

    private final String metaData;

    TargetSearchResult(String metaData) {
        this.metaData = metaData;
    }

    public String getMetaData() {
        return metaData;
    }

    public String getTargetName() {
        // Built from the metadata; the SDK returns the target's name from the cloud.
        return "target-" + metaData;
    }

    /** A 32-hex-digit id, the same for the same metadata. */
    public String getUniqueTargetId() {
        return UUID.nameUUIDFromBytes(metaData.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** 0..5; a recognised target gets the top rating. */
    public int getTrackingRating() {
        return 5;
    }
}
