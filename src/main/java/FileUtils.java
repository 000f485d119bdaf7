/*
 * Static helpers that move bytes or characters between streams and files, derive file names, and
 * copy, check or delete files. The copy and copyNew methods pick a recursive directory walk or a
 * single-file copy for each entry, and a date makes them copy only entries modified after it.
 * Shared state is limited to the default buffer size read by the stream-copying methods.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.AccessDeniedException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Date;
import java.util.UUID;

public class FileUtils {

    /**
     * Default chunk size of 262144 bytes (or chars) for the copy loops that take no explicit size.
     */
    private static int bufferSize = 256*1024;

    /**
     * Reads one byte per call from the buffered wrapper until end of stream, then decodes with the
     * platform default charset; the stream is left open.
     */
    public static String toString(InputStream inputStream) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for ( int result = bis.read(); result != -1; result = bis.read()  ) {
            buf.write(result);
        }
        return buf.toString();
    }

    /**
     * Opens the file itself and closes it in the finally block even if a write fails, but leaves
     * the output stream open and unflushed.
     */
    public static void rewrite(String path, OutputStream outputStream) throws IOException {
        InputStream inputStream = new FileInputStream(path);
        try {
            byte data[] = new byte[bufferSize];
            int count = 0;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
        } finally {
            inputStream.close();
        }
    }

    /**
     * Copies until read returns -1; neither stream is closed or flushed here.
     */
    public static void rewrite(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte data[] = new byte[bufferSize];
        int count = 0;
        while ((count = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, count);
        }
    }

    public static void rewrite(InputStream inputStream, StringWriter stringWriter) throws IOException {
        // Decoded by a reader, so a character split between two reads stays whole.
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char data[] = new char[bufferSize];
        int count = 0;
        while ((count = reader.read(data)) != -1) {
            stringWriter.write(data, 0, count);
        }
    }

    public static void rewrite(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        byte data[] = new byte[bufferSize];
        int count = 0;
        while ((count = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, count);
        }
    }

    /**
     * Throttles by pausing one second once the bytes since the last pause reach speedLimit, then
     * resets the count to zero. With bufferSize 65536 and speedLimit 100000, it sleeps after the
     * second full read (131072 bytes), and the surplus 31072 bytes are not carried over. The sleep
     * is why it throws Exception.
     */
    public static void rewrite(InputStream inputStream, OutputStream outputStream, int bufferSize,  int speedLimit) throws Exception {
        byte data[] = new byte[bufferSize];
        int count = 0;
        int current = 0;
        while ((count = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, count);
            current += count;
            if ( current >= speedLimit ) {
                Thread.sleep(1000L);
                current = 0;
            }
        }
    }

    /**
     * Creates or truncates the file at path; the output is flushed and closed, but the input
     * stream stays open.
     */
    public static void rewrite(InputStream inputStream, String path) throws IOException {
        OutputStream outputStream = new FileOutputStream(path);
        try {
            byte data[] = new byte[bufferSize];
            int count = 0;
            while ((count = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    public static String getFileName(String path) {
        // Only the last path element is returned, so "dir/a.txt" gives "a.txt".
        return new File(path).getName();
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = getFileName(path);
        String result = name;
        // The last dot is used, so "archive.tar.gz" gives "archive.tar".
        int n = name.lastIndexOf('.');
        // A name without a dot is returned unchanged; ".profile" yields an empty result.
        if ( n >= 0 ) {
            result = name.substring(0, n);
        }
        return result;
    }

    /**
     * Passes a null date, so every file is copied whatever its modification time.
     */
    public static void copy(File source, File target, boolean copyPermissions) throws IOException {
        if (source.isDirectory()) {
            copyDirectory(source, target, null, copyPermissions);
        } else {
            nioCopyFile(source,target, null, copyPermissions);
        }
    }

    public static void copy(String from, String to, boolean copyPermissions) throws IOException {
        copy(new File(from), new File(to), copyPermissions);
    }

    /**
     * Copies only entries modified strictly after newDate; a directory is entered only if some
     * file beneath it is newer.
     */
    public static void copyNew(File source, File target, Date newDate, boolean copyPermissions) throws IOException {
        if (source.isDirectory()) {
            copyDirectory(source, target, newDate, copyPermissions);
        } else {
            nioCopyFile(source,target, newDate, copyPermissions);
        }
    }

    public static void copyNew(String from, String to, Date newDate, boolean copyPermissions) throws IOException {
        copyNew(new File(from), new File(to), newDate, copyPermissions);
    }

    /**
     * Skips the whole subtree when no file under it is newer than newDate. mkdir creates a single
     * level, so the target's parent must already exist. Each child goes back through copyNew and
     * is filtered by date again.
     */
    private static void copyDirectory(File source, File target, Date newDate, boolean copyPermissions) throws IOException {
        boolean need = true;
        if ( newDate != null ) {
            need = hasNewerFile(source, newDate);
        }
        if ( need ) {
            if (!target.exists()) {
                target.mkdir();
            }
            for (String f : source.list()) {
                copyNew(new File(source, f), new File(target, f), newDate, copyPermissions);
            }
        }
    }

    /**
     * Walks the whole tree without stopping at the first match; a directory counts only through
     * the files it contains.
     */
    private static boolean hasNewerFile(File source, Date date) {
        boolean result = false;
        for (String f : source.list()) {
            File file = new File(source, f);
            if ( file.isDirectory() ) {
                result |= hasNewerFile(file, date);
            } else {
                if ( new Date(file.lastModified()).compareTo(date) > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    private static void nioCopyFile(File source, File target, Date newDate, boolean copyPermissions) throws IOException {
        boolean need = true;
        if ( newDate != null ) {
            need = false;
            // Strictly greater, so a file whose timestamp equals newDate is not copied.
            if (new Date(source.lastModified()).compareTo(newDate) > 0) {
                need = true;
            }
        }
        if ( need ) {
            CopyOption[] options = null;
            if ( copyPermissions ) {
                // REPLACE_EXISTING overwrites the target; COPY_ATTRIBUTES also carries over
                // attributes such as the modification time.
                options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES};
            } else {
                options = new CopyOption[]{StandardCopyOption.REPLACE_EXISTING};
            }
            // retry a few times when access is denied, rethrowing on the last attempt
            int count = 3;
            while ( count > 0 ) {
                try {
                    // Setting count to zero ends the loop after a successful copy. Attempts are
                    // made back to back with no delay, and IOExceptions other than
                    // AccessDeniedException propagate on the first failure.
                    Files.copy(source.toPath(), target.toPath(), options);
                    count = 0;
                } catch (AccessDeniedException ex) {
                    count--;
                    if ( count == 0 ) {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Returns false instead of throwing when nothing is deleted, including for a directory that
     * still has entries.
     */
    public static boolean delete(String fileName) throws IOException {
        return new File(fileName).delete();
    }

    public static boolean delete(File fileName) throws IOException {
        return fileName.delete();
    }

    public static boolean exists(String fileName) throws IOException {
        return new File(fileName).exists();
    }

    public static String getUniqueName(String ext) {
        // The UUID is formatted through its string form, and the extension is trimmed first, so "
        // txt " yields a random UUID followed by ".txt".
        return MessageFormat.format("{0}.{1}", UUID.randomUUID(), ext.trim());
    }

    public static void deletWildcard(String folder, String wildcard) {
        File[] files = new File(folder).listFiles(new WildcardFilter(wildcard));
        // A folder that is missing or can't be listed has nothing to delete.
        if ( files == null ) {
            return;
        }
        for ( File f : files ) {
            // A failed delete is reported on standard error, and the loop moves on to the
            // remaining matches.
            if ( !f.delete() ) {
                System.err.println("Can't remove " + f.getAbsolutePath());
            }
        }
    }
}
