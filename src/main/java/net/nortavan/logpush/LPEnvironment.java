package net.nortavan.logpush;

/**
 * Which LogPush server a client talks to when LogPushParams.baseUrl is not set. Base URLs end
 * with '/' because the endpoint paths are appended directly.
 */
public enum LPEnvironment {
    Development("http://dev.logpush.example/api/"),
    Production("http://api.logpush.example/api/");

    private final String baseUrl;

    LPEnvironment(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return this.baseUrl;
    }
}
