/*
 * Immutable pair of HTTP status and body, compared by value, with helpers that classify the status
 * by its hundreds digit.
 */
package net.nortavan.logpush;

import lombok.NonNull;

final class HttpResponse {
    private final int code;
    @NonNull
    private final String body;

    /**
     * The body must be non-null; a null body fails here with a NullPointerException naming "body".
     */
    public HttpResponse(int code, @NonNull String body) {
        if (body == null) {
            throw new NullPointerException("body");
        }
        this.code = code;
        this.body = body;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof HttpResponse)) {
            return false;
        }
        HttpResponse other = (HttpResponse) o;
        if (getCode() != other.getCode()) {
            return false;
        }
        String thisBody = getBody();
        String otherBody = other.getBody();
        return thisBody == null ? otherBody == null : thisBody.equals(otherBody);
    }

    @NonNull
    public String getBody() {
        return this.body;
    }

    public int getCode() {
        return this.code;
    }

    @Override
    public int hashCode() {
        // Example: code 200 and body "a" give (200 + 59) * 59 + 97 = 15378.
        int result = getCode() + 59;
        Object thisBody = getBody();
        return (result * 59) + (thisBody == null ? 43 : thisBody.hashCode());
    }

    boolean isClientError() {
        // Integer division maps the status to its class, e.g. 404 / 100 = 4. So 400 to 499 are
        // client errors, and isOk covers 200 to 299.
        return this.code / 100 == 4;
    }

    boolean isOk() {
        return this.code / 100 == 2;
    }

    boolean isServerError() {
        return this.code / 100 == 5;
    }

    @Override
    public String toString() {
        return "HttpResponse(code=" + getCode() + ", body=" + getBody() + ")";
    }
}
