// Stand-in for the Volcengine video engine (com.ss.ttvideoengine), which no public registry serves:
// a source played straight from its URLs.
package com.ss.ttvideoengine.source;

import com.ss.ttvideoengine.strategy.source.StrategySource;

import java.util.List;

public class DirectUrlSource implements StrategySource {

    public static class UrlItem {
        private final List<String> urls;

        public UrlItem(List<String> urls) {
            this.urls = urls;
        }

        public List<String> getUrls() {
            return urls;
        }
    }

    private final String vid;
    private final List<UrlItem> items;

    public DirectUrlSource(String vid, List<UrlItem> items) {
        this.vid = vid;
        this.items = items;
    }

    @Override
    public String vid() {
        return vid;
    }

    /**
     * Null when there are no items.
     */
    public UrlItem firstItem() {
        return items == null || items.isEmpty() ? null : items.get(0);
    }
}
