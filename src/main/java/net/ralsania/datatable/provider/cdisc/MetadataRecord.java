/*
 * Holds one flat row of metadata as immutable string fields, covering the standard, class,
 * product, data structure and variable set levels plus a single entry's own attributes. Instances
 * are created through the Lombok-generated builder. Every field is final, so no setters exist, and
 * equality and hashing compare all fields.
 */
package net.ralsania.datatable.provider.cdisc;

import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.Nullable;

@Data
@Builder
public final class MetadataRecord {
    private final String standardName;
    private final String standardVersion;
    private final String classOrdinal;
    private final String className;
    private final String classLabel;
    private final String classDescription;
    private final String productName;
    private final String productLabel;
    private final String productDescription;
    private final String productSource;
    private final String productEffectiveDate;
    private final String productRegistrationStatus;
    private final String productVersion;
    private final String dataStructureOrdinal;
    private final String dataStructureName;
    private final String dataStructureLabel;
    private final String dataStructureDescription;
    private final String dataStructureClass;
    private final String dataStructureSubClass;
    private final String dataStructureStatus;
    private final String varSetOrdinal;
    private final String varSetName;
    private final String varSetLabel;
    private final String ordinal;
    private final String name;
    private final String label;
    private final String description;
    private final String role;
    private final String roleDescription;
    private final String core;
    private final String simpleDatatype;
    private final String usageRestrictions;
    private final String notes;
    private final String examples;
    private final String describedValueDomain;
    private final String valueList;
    private final String codelist;
    private final String definition;
    private final String questionText;
    private final String prompt;
    private final String implementationNotes;
    private final String completionInstructions;
    private final String mappingInstructions;
    private final @Nullable Boolean domainSpecific;
    private final String dataStructure;
    private final String variableSet;
}
