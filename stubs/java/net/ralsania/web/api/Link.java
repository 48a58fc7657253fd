// Stands in for the maker's web-resource library: a link (href) of a web API resource.
package net.ralsania.web.api;

import java.util.Optional;

public interface Link {

    Optional<String> href();

    default Optional<String> id() {
        return href().map(h -> h.split("/")).filter(s -> s.length > 0).map(s -> s[s.length - 1]);
    }

    default Optional<String> id(int aIndex) {
        return href().map(h -> h.split("/")).flatMap(s -> {
            int i = aIndex < 0 ? s.length - 1 + aIndex : aIndex;
            return i >= 0 && i < s.length ? Optional.of(s[i]) : Optional.empty();
        });
    }
}
