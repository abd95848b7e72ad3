/*
 * Static helpers for writing, reading, compressing and deleting files, built on stream copying and
 * null-tolerant closing. The write helpers create missing parent folders and the file before
 * opening it. The stream helpers take ownership of the streams they receive and close them when
 * done. Failures are mostly reported as a false return, except in readText and copyStream, which
 * rethrow the original IOException without declaring it.
 */
package app.device.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    public static boolean gzipFile(File source, File target) {

        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(source));
            // copyStream closes both the source and the gzip stream. A read or write failure
            // inside it surfaces here as the original IOException, so the catch below also handles
            // it and the method returns false.
            return copyStream(
                    inputStream,
                    new GZIPOutputStream(new FileOutputStream(target)));

        } catch (IOException e) {
            e.printStackTrace();
            // the target may fail to open after the source is open, before copyStream owns it
            closeAll(inputStream);
        }
        return false;

    }


    public static boolean appendText(String text, File file) {

        FileOutputStream outputStream = null;

        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            outputStream = new FileOutputStream(file, true);
            // Text is encoded with the platform default charset, unlike writeText, which always
            // uses UTF-8.
            outputStream.write(text.getBytes());
            outputStream.flush();

            return true;

        } catch (IOException e) {

            e.printStackTrace();


        } finally {
            closeAll(outputStream);
        }
        return false;
    }

    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            // Null entries are skipped so callers can pass streams that were never opened; a
            // failing close is printed and the remaining closeables are still closed.
            if (closeable == null){
                continue;
            }

            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    public static boolean writeText(File file, String text, boolean append) {

        FileOutputStream outputStream = null;
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            outputStream = new FileOutputStream(file, append);
            outputStream.write(text.getBytes(Charset.forName("UTF-8")));

            return true;

        } catch (IOException e) {
            Logger.printThrowable(e);
        } finally {
            closeQuietly(outputStream);
        }
        return false;
    }


    /**
     * Takes ownership of both streams: they are closed in finally whether the copy succeeds or
     * fails, so callers must not reuse them.
     */
    public static boolean copyStream(InputStream inputStream, OutputStream outputStream) {
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            // The checked IOException is rethrown unchanged without a throws clause; the throw of
            // the call's result only satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        } finally {
            closeAll(inputStream, outputStream);
        }
    }

    public static boolean zipDirectory(File dir, String to) {
        ZipOutputStream zos = null;
        FileInputStream fileInputStream = null;
        try {
            List<String> fileList = new ArrayList<>();
            // Only regular files are collected, so empty subdirectories produce no zip entries.
            collectFiles(dir, fileList);
            zos = new ZipOutputStream(
                    new FileOutputStream(to));
            for (String path : fileList) {
                Logger.debug("压缩文件 " + path);

                // Entry names are paths relative to dir: with dir /data/logs and file
                // /data/logs/a/b.txt, the prefix plus one separator character is cut, giving
                // a/b.txt.
                zos.putNextEntry(new ZipEntry(path.substring(dir.getAbsolutePath().length() + 1)));

                //压缩单个文件
                fileInputStream = new FileInputStream(path);
                byte buffer[] = new byte[4096];
                int len;
                while ((len = fileInputStream.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
                zos.closeEntry();
                fileInputStream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeAll(fileInputStream, zos);
        }


        return false;

    }

    public static void collectFiles(File dir, List<String> dest) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                dest.add(file.getAbsolutePath());
            } else {
                collectFiles(file, dest);
            }

        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Delete results are
     * ignored, and a plain file passed in is deleted directly because listFiles returns null for
     * it.
     */
    public static void deleteRecursively(File dir) {
        if (dir == null) {
            return;
        }
        File[] sub = dir.listFiles();

        if (sub != null) {
            for (File file : sub) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    public static String readText(File file) {
        if (!file.exists()) {
            return "";
        }


        ByteArrayOutputStream outputStream = null;
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int read = -1;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            // Bytes are decoded with the platform default charset.
            return new String(outputStream.toByteArray());
        } catch (IOException e) {
            Logger.printThrowable(e);
            // The failure is logged and then rethrown as the original IOException, so only a
            // missing file yields the empty-string result.
            throw sneakyThrow(e);
        } finally {
            closeQuietlyAll(inputStream, outputStream);
        }
    }

    /**
     * 静默关闭
     */
    public static void closeQuietly(Closeable c) {
        closeQuietlyAll(c);
    }

    /**
     * Unlike closeAll, only IOExceptions from close are swallowed and nothing is printed; a null
     * array or null entries are ignored.
     */
    public static void closeQuietlyAll(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;

            }
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    // 不声明 throws 而原样抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
