/*
 * An immutable pair of a reference kind and a name. LeakElement.toString prints the name after the
 * class and uses the kind to decide on a "static" prefix.
 */
package app.leak.trace;

import java.io.Serializable;

/**
 * How one trace element refers to the next: a static or instance field by name, an array entry
 * by index ("[2]") or a thread's local variable.
 */
public class LeakReference implements Serializable {

    public final LeakElement.Type type;
    public final String name;

    public LeakReference(LeakElement.Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
