/*
 * Turns a heap dump and a list of reference keys into one LeakAnalyzeResult per key, in the same
 * order as the keys. analyze parses the dump once, and findReferents maps each key to a referent.
 * findParents then runs a single breadth-first search for all targets together, and buildTrace
 * walks the resulting parent map back to a root to build a LeakTrace. Both the search and
 * buildTrace use references, so the names in a trace follow exactly the edges the search followed.
 * The only state passed between steps is the parent map, which lives for one analyze call.
 */
package app.radar.sdk.leak.heap;

import app.leak.page.LeakAnalyzeResult;
import app.leak.page.LeakAnalyzer;
import app.leak.trace.LeakElement;
import app.leak.trace.LeakReference;
import app.leak.trace.LeakTrace;

import com.galravan.radar.memory.leak.KeyedWeakReference;
import com.squareup.haha.perflib.ArrayInstance;
import com.squareup.haha.perflib.ClassInstance;
import com.squareup.haha.perflib.ClassObj;
import com.squareup.haha.perflib.Field;
import com.squareup.haha.perflib.HahaSpyCopy;
import com.squareup.haha.perflib.Heap;
import com.squareup.haha.perflib.HprofParser;
import com.squareup.haha.perflib.Instance;
import com.squareup.haha.perflib.RootObj;
import com.squareup.haha.perflib.RootType;
import com.squareup.haha.perflib.Snapshot;
import com.squareup.haha.perflib.Type;
import com.squareup.haha.perflib.io.MemoryMappedFileBuffer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads an hprof dump with HAHA. For each key it finds the KeyedWeakReference that carries it and
 * the shortest strong path from a GC root to that reference's referent.
 */
public class HeapAnalyzer implements LeakAnalyzer {

    /**
     * Roots that belong to a thread; their trace starts at that thread.
     */
    public static final Set<RootType> THREAD_ROOTS = EnumSet.of(RootType.JAVA_LOCAL,
            RootType.NATIVE_LOCAL, RootType.NATIVE_STACK, RootType.THREAD_BLOCK);

    @Override
    public LeakAnalyzeResult[] analyze(File heapFile, String... referenceKeys) {
        // Timing starts before parsing, so every reported duration includes parsing and the shared
        // search.
        long start = System.currentTimeMillis();
        Snapshot snapshot;
        try {
            // The file is mapped, not read into memory: a dump is as large as the heap.
            snapshot = new HprofParser(new MemoryMappedFileBuffer(heapFile)).parse();
        } catch (IOException e) {
            // Rethrown unchecked, so analyze keeps the interface's signature and callers see parse
            // failures as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        Map<String, Instance> referents = findReferents(snapshot, referenceKeys);
        Set<Instance> targets = new HashSet<>(referents.values());
        // A cleared referent puts null into the set. null is never a key of the parent map, so
        // leaving it in would stop containsAll from ever holding, and the search would walk the
        // whole heap.
        targets.remove(null);
        // One search serves every key, instead of one walk per key.
        Map<Instance, Instance> parents = findParents(snapshot, targets);
        LeakAnalyzeResult[] results = new LeakAnalyzeResult[referenceKeys.length];
        for (int i = 0; i < referenceKeys.length; i++) {
            Instance referent = referents.get(referenceKeys[i]);
            // Measured separately for each key from the same start, so later keys can show
            // slightly larger values.
            long duration = System.currentTimeMillis() - start;
            // A key whose reference is gone, was cleared, or whose referent no strong path
            // reaches is no leak.
            if (referent == null || !parents.containsKey(referent)) {
                results[i] = new LeakAnalyzeResult(false, null, null, null, duration, false,
                        referenceKeys[i]);
            } else {
                results[i] = new LeakAnalyzeResult(true, className(referent),
                        buildTrace(referent, parents), null, duration, false, referenceKeys[i]);
            }
        }
        return results;
    }

    /**
     * Maps each wanted key to the referent of the KeyedWeakReference carrying it (null once
     * cleared). The class may be loaded by more than one class loader.
     */
    public static Map<String, Instance> findReferents(Snapshot snapshot, String[] keys) {
        // Duplicate keys collapse here, but analyze still returns one result for each entry of
        // referenceKeys.
        Set<String> wanted = new HashSet<>(Arrays.asList(keys));
        Map<String, Instance> referents = new HashMap<>();
        // findClasses returns every class object with this name, one for each class loader that
        // loaded it.
        for (ClassObj refClass : snapshot.findClasses(KeyedWeakReference.class.getName())) {
            for (Instance instance : refClass.getInstancesList()) {
                List<ClassInstance.FieldValue> values = ((ClassInstance) instance).getValues();
                String key = readString(fieldValue(values, "key"));
                if (wanted.contains(key)) {
                    // When two references carry the same key, the one found later replaces the
                    // earlier. A cleared reference stores null, which analyze reports as no leak.
                    referents.put(key, (Instance) fieldValue(values, "referent"));
                }
            }
        }
        return referents;
    }

    /**
     * Breadth-first walk over strong references, from the loaded classes (a class holds its
     * static fields for as long as it stays loaded) and then the GC roots of the dump. It
     * maps every object reached to the object that first reached it, or to its RootObj (null for a
     * class), and stops once all targets are reached.
     */
    public static Map<Instance, Instance> findParents(Snapshot snapshot, Set<Instance> targets) {
        // A value of null marks a class. containsKey, not get, is what tells an object reached
        // from a class apart from one not reached yet.
        Map<Instance, Instance> parents = new HashMap<>();
        ArrayDeque<Instance> queue = new ArrayDeque<>();
        // Classes are queued first, so the search looks at their static fields before the objects
        // held by GC roots.
        for (Heap heap : snapshot.getHeaps()) {
            for (ClassObj classObj : heap.getClasses()) {
                parents.put(classObj, null);
                queue.add(classObj);
            }
        }
        for (RootObj root : snapshot.getGCRoots()) {
            Instance instance = root.getReferredInstance();
            // UNREACHABLE roots are skipped, so they cannot make an object look held. An object a
            // class already reached keeps that parent.
            if (instance != null && root.getRootType() != RootType.UNREACHABLE
                    && !parents.containsKey(instance)) {
                parents.put(instance, root);
                queue.add(instance);
            }
        }
        List<Instance> referred = new ArrayList<>();
        // With no targets, containsAll is true at once and no object is expanded. Otherwise the
        // loop ends as soon as every target has a parent.
        while (!queue.isEmpty() && !parents.keySet().containsAll(targets)) {
            Instance instance = queue.poll();
            // One list is reused for every object, so the loop does not allocate a new list per
            // object.
            referred.clear();
            references(instance, null, referred);
            for (Instance next : referred) {
                // The first parent is kept. Breadth-first order makes it one of the fewest hops
                // from a class or root.
                if (!parents.containsKey(next)) {
                    parents.put(next, instance);
                    queue.add(next);
                }
            }
        }
        return parents;
    }

    /**
     * The strong references an object holds: a class's static fields, an object array's entries,
     * an instance's fields except the referent of a java.lang.ref.Reference. names, when not null,
     * gets the reference that leads to each target.
     */
    public static void references(Instance from, List<LeakReference> names, List<Instance> targets) {
        if (from instanceof ClassObj) {
            for (Map.Entry<Field, Object> entry : ((ClassObj) from).getStaticFieldValues().entrySet()) {
                add(names, targets, LeakElement.Type.STATIC_FIELD, entry.getKey().getName(), entry.getValue());
            }
        } else if (from instanceof ArrayInstance) {
            // Primitive arrays hold no references, so they add nothing.
            if (((ArrayInstance) from).getArrayType() == Type.OBJECT) {
                Object[] values = ((ArrayInstance) from).getValues();
                for (int i = 0; i < values.length; i++) {
                    add(names, targets, LeakElement.Type.ARRAY_ENTRY, "[" + i + "]", values[i]);
                }
            }
        } else if (from instanceof ClassInstance) {
            for (ClassInstance.FieldValue value : ((ClassInstance) from).getValues()) {
                String name = value.getField().getName();
                // Skipping the referent field of a reference object means a KeyedWeakReference
                // cannot itself form the strong path to the object it watches.
                if (!(from.getIsSoftReference() && "referent".equals(name))) {
                    add(names, targets, LeakElement.Type.INSTANCE_FIELD, name, value.getValue());
                }
            }
        }
    }

    public static void add(List<LeakReference> names, List<Instance> targets, LeakElement.Type type,
                           String name, Object value) {
        // Primitive and null values are skipped. names, when given, grows together with targets,
        // so the same index matches a name to its target.
        if (value instanceof Instance) {
            if (names != null) {
                names.add(new LeakReference(type, name));
            }
            targets.add((Instance) value);
        }
    }

    /**
     * Walks the parents back from the leaked object. A path that starts at a thread's root starts
     * the trace at that thread, holding the object as a local.
     */
    public static LeakTrace buildTrace(Instance leaked, Map<Instance, Instance> parents) {
        List<Instance> path = new ArrayList<>();
        Instance node = leaked;
        // The walk ends at a RootObj, or at null when the path starts at a class. add(0, ...)
        // makes the path root first.
        while (node != null && !(node instanceof RootObj)) {
            path.add(0, node);
            node = parents.get(node);
        }
        List<LeakElement> elements = new ArrayList<>();
        // node is null for a path that starts at a class, so only a thread-type root adds a
        // leading thread element.
        if (node != null && THREAD_ROOTS.contains(((RootObj) node).getRootType())) {
            // The leading element is built from the thread that HahaSpyCopy.allocatingThread
            // returns for this root.
            Instance thread = HahaSpyCopy.allocatingThread(node);
            elements.add(new LeakElement(new LeakReference(LeakElement.Type.LOCAL, "<Java Local>"),
                    LeakElement.Holder.THREAD, className(thread), threadName(thread),
                    superClasses(thread)));
        }
        for (int i = 0; i < path.size(); i++) {
            Instance instance = path.get(i);
            LeakReference reference = null;
            if (i + 1 < path.size()) {
                List<LeakReference> names = new ArrayList<>();
                List<Instance> targets = new ArrayList<>();
                references(instance, names, targets);
                // references lists names and targets in the same order. indexOf takes the first
                // match, so a child held through two fields is named by the first of them.
                reference = names.get(targets.indexOf(path.get(i + 1)));
            }
            LeakElement.Holder holder;
            if (instance instanceof ClassObj) {
                holder = LeakElement.Holder.CLASS;
            } else if (instance instanceof ArrayInstance) {
                holder = LeakElement.Holder.ARRAY;
            } else if (isThread(instance.getClassObj())) {
                holder = LeakElement.Holder.THREAD;
            } else {
                holder = LeakElement.Holder.OBJECT;
            }
            // Only THREAD elements carry an extra, which is the thread's name.
            elements.add(new LeakElement(reference, holder, className(instance),
                    holder == LeakElement.Holder.THREAD ? threadName(instance) : null,
                    superClasses(instance)));
        }
        return new LeakTrace(elements);
    }

    /**
     * A class stands for itself.
     */
    public static String className(Instance instance) {
        // For a class object the class's own name is used, not the name of its class.
        return instance instanceof ClassObj ? ((ClassObj) instance).getClassName()
                : instance.getClassObj().getClassName();
    }

    public static boolean isThread(ClassObj classObj) {
        // Walks the superclass chain, so subclasses count. Example: a class extending
        // java.lang.Thread gives true.
        for (ClassObj c = classObj; c != null; c = c.getSuperClassObj()) {
            if (Thread.class.getName().equals(c.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The superclasses of the object's class (of the class itself for a class), nearest first,
     * without java.lang.Object.
     */
    public static List<String> superClasses(Instance instance) {
        List<String> names = new ArrayList<>();
        ClassObj classObj = instance instanceof ClassObj ? (ClassObj) instance : instance.getClassObj();
        // Starts at the superclass, so the class itself is left out. Example: java.util.ArrayList
        // gives java.util.AbstractList and then java.util.AbstractCollection.
        for (ClassObj c = classObj.getSuperClassObj(); c != null; c = c.getSuperClassObj()) {
            if (!Object.class.getName().equals(c.getClassName())) {
                names.add(c.getClassName());
            }
        }
        return names;
    }

    public static String threadName(Instance thread) {
        // Example: a thread named main gives "(named 'main')".
        return "(named '" + readString(fieldValue(((ClassInstance) thread).getValues(), "name")) + "')";
    }

    public static Object fieldValue(List<ClassInstance.FieldValue> values, String name) {
        for (ClassInstance.FieldValue value : values) {
            if (value.getField().getName().equals(name)) {
                return value.getValue();
            }
        }
        // null when no field has that name, for example a String without a coder field.
        return null;
    }

    /**
     * Reads a java.lang.String as the dump stores it: a char[] value, or a byte[] value that is
     * Latin-1 unless a coder field of 1 marks UTF-16 in the writing machine's byte order.
     */
    public static String readString(Object string) {
        List<ClassInstance.FieldValue> values = ((ClassInstance) string).getValues();
        ArrayInstance array = (ArrayInstance) fieldValue(values, "value");
        Object[] items = array.getValues();
        // A char[] value is copied one char at a time; no charset is involved.
        if (array.getArrayType() == Type.CHAR) {
            StringBuilder builder = new StringBuilder(items.length);
            for (Object item : items) {
                builder.append((char) (Character) item);
            }
            return builder.toString();
        }
        byte[] bytes = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            bytes[i] = (Byte) items[i];
        }
        Charset charset = StandardCharsets.ISO_8859_1;
        // equals is used rather than unboxing, so a missing coder field (null) falls back to
        // Latin-1 instead of throwing.
        if (Byte.valueOf((byte) 1).equals(fieldValue(values, "coder"))) {
            charset = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN
                    ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE;
        }
        return new String(bytes, charset);
    }
}
