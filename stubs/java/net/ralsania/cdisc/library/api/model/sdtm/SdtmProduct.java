// Stands in for the maker's CDISC Library client: an SDTM model, SDTM IG or SEND IG version.
package net.ralsania.cdisc.library.api.model.sdtm;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

public interface SdtmProduct extends Product {

    List<SdtmClass> classes();

    interface SdtmClass {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        List<Dataset> datasets();

        List<Variable> classVariables();
    }

    interface Dataset {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        List<Variable> datasetVariables();
    }

    interface Variable {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        Optional<String> role();

        Optional<String> roleDescription();

        Optional<String> simpleDatatype();

        Optional<String> core();

        Optional<String> usageRestrictions();

        Optional<String> notes();

        Optional<String> examples();

        Optional<String> describedValueDomain();

        List<String> valueList();

        Optional<Link> codelistLink();
    }
}
