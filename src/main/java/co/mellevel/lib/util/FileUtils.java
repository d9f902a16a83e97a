/*
 * Reads a whole file into a string, and writes a string to a path after creating any missing
 * parent directories. Writing replaces the file's earlier content. Each stream is closed in a
 * finally block, and I/O errors are passed on to the caller.
 */
package co.mellevel.lib.util;

import co.mellevel.lib.net.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Callers pick the charset; AppUtils always uses "UTF-8" for both reading and writing.
 */
public class FileUtils {
    public static String read(String path, String charset) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            return new String(HttpClient.readAll(in), charset);
        } finally {
            in.close();
        }
    }

    public static void write(String path, String content, String charset) throws IOException {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(path);
        try {
            out.write(content.getBytes(charset));
        } finally {
            out.close();
        }
    }
}
