// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments
// (null or a Map, as the Dart side sends them).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter's, a JSONObject argument is not read.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
