/*
 * fastjson target for the body of the preference category response. JSONField names map the JSON
 * keys extension, source, category and detail onto these fields.
 */
package zalverel.preference;

import com.alibaba.fastjson.annotation.JSONField;

public class PreferenceResponse {
    /**
     * Null when the body has no "extension" object, so readers of getExtension must check for it.
     */
    @JSONField(name = "extension")
    public PreferenceExtension extension;

    public PreferenceExtension getExtension() {
        return extension;
    }

    public void setExtension(PreferenceExtension extension) {
        this.extension = extension;
    }

    /**
     * A key absent from the JSON keeps its Java default here: null for source and detail, 0 for
     * category.
     */
    public static class PreferenceExtension {
        @JSONField(name = "source")
        public String source;
        @JSONField(name = "category")
        public int category;
        @JSONField(name = "detail")
        public String detail;

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public int getCategory() {
            return category;
        }

        public String getDetail() {
            return detail;
        }

        public void setCategory(int category) {
            this.category = category;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }
    }
}
