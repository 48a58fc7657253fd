// Stands in for the maker's CDISC Library client: an ADaM implementation guide.
package net.ralsania.cdisc.library.api.model.adam;

import java.util.List;
import java.util.Optional;

import net.ralsania.cdisc.library.api.model.Product;
import net.ralsania.web.api.Link;

public interface AdamProduct extends Product {

    List<DataStructure> dataStructures();

    interface DataStructure {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        Optional<String> className();

        Optional<String> subClass();

        Optional<String> status();

        List<VariableSet> analysisVariableSets();
    }

    interface VariableSet {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        List<Variable> analysisVariables();
    }

    interface Variable {
        Optional<String> ordinal();

        Optional<String> name();

        Optional<String> label();

        Optional<String> description();

        Optional<String> core();

        Optional<String> simpleDatatype();

        List<String> valueList();

        Optional<Link> codelistLink();

        Optional<Link> valuelistLink();
    }
}
