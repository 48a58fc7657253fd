// Stands in for the maker's web-resource library: an in-memory cache of successful GET bodies.
package net.ralsania.web.api.cache;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ApiCache {

    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    public Optional<String> get(String aUrl, String aApiKey) {
        return Optional.ofNullable(bodies.get(aApiKey + " " + aUrl));
    }

    public void put(String aUrl, String aApiKey, String aBody) {
        bodies.put(aApiKey + " " + aUrl, aBody);
    }
}
