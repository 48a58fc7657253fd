// Stands in for the host's library: the kind of file or resource a supplier serves.
package net.ralsania.datatable.io;

import lombok.Value;

@Value
public class FileInfo {
    String extension;
    String description;
    String id;

    public static FileInfo createFor(String aExtension, String aDescription, String aId) {
        return new FileInfo(aExtension, aDescription, aId);
    }
}
