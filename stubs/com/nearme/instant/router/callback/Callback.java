// Stand-in for the OPPO instant-app router SDK (com.nearme.instant.router), which no public registry
// serves: the callback that gets the response of a routed request.
package com.nearme.instant.router.callback;

import java.util.Map;

public abstract class Callback {

    public static class Response {
        public final int code;
        public final String msg;

        public Response(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    public abstract void onResponse(Map<String, Object> params, Response response);
}
