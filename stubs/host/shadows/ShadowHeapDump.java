/*
 * Robolectric shadow standing in for the device's heap dump, android.os.Debug.dumpHprofData, which
 * under Robolectric writes nothing. This one writes this JVM's live heap (HotSpotDiagnosticMXBean)
 * and then names the classes as a device dump does: dotted (java.lang.String) where the JVM
 * writes slashes (java/lang/String). Nothing else is changed; HAHA's HprofParser reads the JVM's
 * HPROF 1.0.2 records as they are. Attach it with @Config(shadows = ...).
 */
package shadows;

import android.os.Debug;

import com.sun.management.HotSpotDiagnosticMXBean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

@Implements(Debug.class)
public class ShadowHeapDump extends ShadowDebug {

    private static final int STRING_IN_UTF8 = 0x01;
    private static final int LOAD_CLASS = 0x02;

    @Implementation
    public static void dumpHprofData(String fileName) throws IOException {
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(fileName, true);
        try (FileChannel channel = FileChannel.open(Paths.get(fileName),
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size());
            // header: "JAVA PROFILE 1.0.2\0", u4 id size, u8 time, then records of
            // u1 tag, u4 time, u4 length, body
            while (buffer.get() != 0) {
            }
            int idSize = buffer.getInt();
            buffer.getLong();
            int recordsStart = buffer.position();
            // LOAD_CLASS: u4 class serial, id class, u4 stack serial, id name string
            Set<Long> classNames = new HashSet<>();
            for (int at = recordsStart; at < buffer.limit(); at += 9 + buffer.getInt(at + 5)) {
                if (buffer.get(at) == LOAD_CLASS) {
                    classNames.add(readId(buffer, at + 9 + 4 + idSize + 4, idSize));
                }
            }
            // STRING_IN_UTF8: id, then the UTF-8 bytes; '/' and '.' are both one byte
            for (int at = recordsStart; at < buffer.limit(); at += 9 + buffer.getInt(at + 5)) {
                if (buffer.get(at) == STRING_IN_UTF8 && classNames.contains(readId(buffer, at + 9, idSize))) {
                    for (int i = at + 9 + idSize; i < at + 9 + buffer.getInt(at + 5); i++) {
                        if (buffer.get(i) == '/') {
                            buffer.put(i, (byte) '.');
                        }
                    }
                }
            }
            buffer.force();
        }
    }

    private static long readId(MappedByteBuffer buffer, int at, int idSize) {
        return idSize == 4 ? buffer.getInt(at) & 0xffffffffL : buffer.getLong(at);
    }
}
