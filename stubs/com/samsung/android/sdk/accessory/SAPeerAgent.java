// Stand-in for the Samsung accessory SDK's peer agent: the watch app that a search finds, with the watch's model name.
package com.samsung.android.sdk.accessory;

public class SAPeerAgent {

    private final String modelName;

    SAPeerAgent(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
