// Stands in for the maker's CDISC Library client: the fields every product and CT package has.
package net.ralsania.cdisc.library.api.model;

import java.util.Optional;

public interface Product {

    Optional<String> name();

    Optional<String> label();

    Optional<String> description();

    Optional<String> source();

    Optional<String> effectiveDate();

    Optional<String> registrationStatus();

    Optional<String> version();
}
