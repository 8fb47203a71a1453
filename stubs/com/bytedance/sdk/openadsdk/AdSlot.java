// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), which no public registry serves.
package com.bytedance.sdk.openadsdk;

public class AdSlot {

    public String codeId;
    public boolean supportDeepLink;
    public int imageWidth;
    public int imageHeight;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            slot.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
