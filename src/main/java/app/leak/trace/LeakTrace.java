package app.leak.trace;

import java.io.Serializable;
import java.util.List;

/**
 * Skeleton: the memory leak issue gives it behaviour.
 */
public class LeakTrace implements Serializable {

    public List<LeakElement> elements;
}
