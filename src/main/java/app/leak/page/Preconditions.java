/*
 * Null check that throws a NullPointerException naming the argument, and otherwise returns the
 * argument unchanged.
 */
package app.leak.page;

public final class Preconditions {

    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage + " must not be null");
        }
        return reference;
    }

}
