/*
 * Holds one step of a leak trace and formats it as the text LeakTrace prints.
 * HeapAnalyzer.buildTrace fills every field through the constructor; exclusion is the only mutable
 * field and is set afterwards.
 */
package app.leak.trace;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * One object on a leak trace: its class, what kind of holder it is, and the reference to the next
 * element (null on the leaked object).
 */
public class LeakElement implements Serializable {

    /**
     * The kind of reference that leads to the next element.
     */
    public enum Type {
        STATIC_FIELD, INSTANCE_FIELD, ARRAY_ENTRY, LOCAL
    }

    /**
     * The kind of object this element is.
     */
    public enum Holder {
        OBJECT, CLASS, ARRAY, THREAD
    }

    public final String className;
    /**
     * In traces built by HeapAnalyzer, null only on the last element, which toString then shows as
     * "instance".
     */
    public final LeakReference reference;
    /**
     * A Holder value. toString lets ARRAY and THREAD take the place of the "static" prefix.
     */
    public final Holder referenceType;
    /**
     * Shown after the reference, e.g. the name of a thread.
     */
    public final String extra;
    /**
     * Set when the reference matches a known exclusion, null otherwise.
     */
    public Exclusion exclusion;
    /**
     * The superclasses of the element's class, nearest first, without java.lang.Object.
     */
    public final List<String> superClasses;

    /**
     * The arguments come in a different order from the fields: reference and holder come before
     * the class name.
     */
    public LeakElement(LeakReference reference, Holder referenceType, String className,
                       String extra, List<String> superClasses) {
        this.reference = reference;
        this.referenceType = referenceType;
        this.className = className;
        this.extra = extra;
        this.superClasses = superClasses;
    }

    public static class Exclusion implements Serializable {
        public String name;
    }

    /**
     * e.g. "static com.example.Cache.sActivity", "array java.lang.Object[].[2]",
     * "thread java.lang.Thread.<Java Local> (named 'main')" or "com.example.MainActivity instance".
     */
    @Override
    public String toString() {
        String text = className;
        if (reference == null) {
            text += " instance";
        } else {
            text += "." + reference.name;
            // An ARRAY or THREAD holder prefix is checked before "static", so a static field held
            // by an array or thread is never marked static. Example: ARRAY, java.lang.Object[],
            // reference "[2]" gives "array java.lang.Object[].[2]".
            if (referenceType == Holder.ARRAY || referenceType == Holder.THREAD) {
                text = referenceType.name().toLowerCase(Locale.US) + " " + text;
            } else if (reference.type == Type.STATIC_FIELD) {
                text = "static " + text;
            }
        }
        // Example: a THREAD element whose extra is "(named 'main')" ends with " (named 'main')"; a
        // null extra adds nothing.
        return extra == null ? text : text + " " + extra;
    }
}
