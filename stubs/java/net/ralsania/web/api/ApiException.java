// Stands in for the maker's web-resource library: the exception for a web API answer that is not 2xx.
package net.ralsania.web.api;

import java.io.IOException;

public class ApiException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ApiException(int aStatusCode, String aUrl) {
        super("HTTP " + aStatusCode + " for GET " + aUrl);
        this.statusCode = aStatusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
