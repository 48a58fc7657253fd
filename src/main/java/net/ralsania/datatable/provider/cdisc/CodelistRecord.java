/*
 * Immutable flat row that repeats product and package fields next to each codelist and term;
 * Lombok generates getters and a builder.
 */
package net.ralsania.datatable.provider.cdisc;

import lombok.Builder;
import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * CDISC API Library Codelist record.
 */
@Value
@Builder
public class CodelistRecord {
    // Product
    String productName;
    String productVersion;

    // Package
    String packageName;
    String packageLabel;
    String packageDescription;
    String packageSource;
    /**
     * Kept as the raw string, not parsed into a date type.
     */
    String packageEffectiveDate;
    String packageRegistrationStatus;
    String packageVersion;

    // Codelist
    String codelistConceptId;
    /**
     * Only nullable field; the boxed Boolean keeps an unknown value apart from false.
     */
    @Nullable
    Boolean codelistExtensible;
    String codelistName;
    String codelistSubmissionValue;
    String codelistDefinition;
    String codelistPreferredTerm;
    String codelistSynonyms;

    // Term
    String termConceptId;
    String termSubmissionValue;
    String termDefinition;
    String termPreferredTerm;
    String termSynonyms;
}
