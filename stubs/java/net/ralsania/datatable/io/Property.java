// Stands in for the host's library: a setting that a provider offers and a host fills in.
package net.ralsania.datatable.io;

import lombok.Value;

@Value
public class Property {
    String name;
    String description;
    String defaultValue;
    boolean password;

    public static Property forPassword(String aName, String aDescription, String aDefault) {
        return new Property(aName, aDescription, aDefault, true);
    }
}
