// Stands in for the host's library: small string and collection helpers.
package net.ralsania.datatable.help;

import java.util.Arrays;
import java.util.Collection;

import org.jspecify.annotations.Nullable;

public final class CDT {

    private CDT() {
    }

    public static boolean isBlankOrNull(@Nullable String aString) {
        return aString == null || aString.isBlank();
    }

    public static boolean isEmptyOrNull(@Nullable Collection<?> aCollection) {
        return aCollection == null || aCollection.isEmpty();
    }

    public static boolean isIn(@Nullable String aString, String... aCandidates) {
        return Arrays.asList(aCandidates).contains(aString);
    }

    public static String intern(String aString) {
        return aString.intern();
    }
}
