package zalverel.ad3;

/**
 * One ad position's ad: what it shows (ad info and its template), what a click does (action) and
 * the file that has to be downloaded for it (type and url).
 */
public class AdResource {

    /** 0 picture, 2 gif, anything else a zip (see DeviceUtils.getCachePath). */
    public int type;
    public String url;
    public AdInfo adInfo;
    public Action action;

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public Action getAction() {
        return action;
    }

    public static class AdInfo {
        public String id;
        public Template template;

        public String getId() {
            return id;
        }

        public Template getTemplate() {
            return template;
        }
    }

    public static class Template {
        public int typeCode;

        public int getTypeCode() {
            return typeCode;
        }
    }

    public static class Action {
        /** The ad network the ad comes from. */
        public String source;
        public AdAction adAction;

        public String getSource() {
            return source;
        }

        public AdAction getAdAction() {
            return adAction;
        }
    }
}
