/*
 * Adds a typed body to the base reply; isSuccess also needs a non-null body, so body is usable
 * once it returns true. The copying constructor takes only code and msg.
 */
package app.ad.pendant;

import com.alibaba.fastjson.annotation.JSONField;

public class QueryResult<T> extends BaseResult {

    @JSONField(name = "body")
    public T body;

    public QueryResult() {
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && hasBody();
    }

    public boolean hasBody() {
        return null != body;
    }

    @Override
    public String toString() {
        return "QueryResult{" +
                "body=" + body +
                '}';
    }

    public QueryResult(QueryResult result) {
        code = result.code;
        msg = result.msg;
    }
}
