package app.leak.trace;

import java.io.Serializable;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class LeakReference implements Serializable {

    public LeakElement.Type type;
    public String name;

    public String getName() {
        return name;
    }
}
