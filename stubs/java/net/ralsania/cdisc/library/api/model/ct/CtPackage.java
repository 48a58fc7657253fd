// Stands in for the maker's CDISC Library client: a controlled-terminology package.
package net.ralsania.cdisc.library.api.model.ct;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Product;

public interface CtPackage extends Product {

    List<Codelist> codelists();

    interface Codelist {
        Optional<String> conceptId();

        Optional<Boolean> extensible();

        Optional<String> name();

        Optional<String> submissionValue();

        Optional<String> definition();

        Optional<String> preferredTerm();

        List<String> synonyms();

        List<Term> terms();
    }

    interface Term {
        Optional<String> conceptId();

        Optional<String> submissionValue();

        Optional<String> definition();

        Optional<String> preferredTerm();

        List<String> synonyms();
    }
}
