package app.leak.trace;

import java.io.Serializable;
import java.util.List;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class LeakElement implements Serializable {

    public enum Type {
        STATIC_FIELD
    }

    public enum Holder {
        ARRAY, THREAD
    }

    public String className;
    public LeakReference reference;
    public Holder referenceType;
    public String extra;
    public Exclusion exclusion;
    public List<String> superClasses;

    public static class Exclusion implements Serializable {
        public String name;
    }
}
