// Stands in for the maker's CDISC Library client: a CDASH model or CDASH IG version.
package net.ralsania.cdisc.library.api.model.cdash;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

public interface CdashProduct extends Product {

    List<CdashClass> classes();

    List<Domain> domains();

    interface CdashClass {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        List<Domain> domains();
    }

    interface Domain {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> status();

        List<Field> fields();
    }

    interface Field {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> core();

        Optional<String> simpleDatatype();

        Optional<String> definition();

        Optional<String> questionText();

        Optional<String> prompt();

        Optional<String> implementationNotes();

        Optional<String> completionInstructions();

        Optional<String> mappingInstructions();

        Optional<Boolean> domainSpecific();

        Optional<Link> codelistLink();

        Optional<Link> valuelistLink();
    }
}
