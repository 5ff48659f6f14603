/*
 * Extracts a zip archive into a directory and packs a list of files into a flat zip archive. unzip
 * hands each entry to unzipEntry, which checks the target path with entryFile, creates missing
 * folders with createDir and copies the bytes. Both public methods catch their own failures and
 * show them as a long Toast, and zip also writes the stack trace to a log file on external
 * storage.
 */
package com.brivovia.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Helper class used to zip and unzip files.
 */
public class ZipManager {
    /**
     * Chunk size, in bytes, for reading each file in zip.
     */
    private static final int BUFFER = 2048;

    /**
     * Null-safe close that swallows IOException, so zip's finally block never throws.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * An existing dir is left alone; a failed mkdirs becomes a RuntimeException that unzip turns
     * into a Toast.
     */
    private void createDir(File dir)
    {
        if (dir.exists())
        {
            return;
        }
        Log.v("ZIP E", "Creating dir " + dir.getName());
        if (!dir.mkdirs())
        {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Accepts a name only if its canonical path is outputDir itself or lies under it: with
     * outputDir "/data/out", "../x" resolves to "/data/x", lacks the prefix "/data/out/" and
     * throws. The trailing separator keeps "/data/outside" from passing.
     */
    private File entryFile(String outputDir, String name) throws IOException {
        String basePath = new File(outputDir, ".").getCanonicalPath();
        File file = new File(outputDir, name);
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return file;
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
                            String outputDir) throws IOException {

        if (entry.isDirectory()) {
            createDir(entryFile(outputDir, entry.getName()));
            return;
        }

        File outputFile = entryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        Log.e("ZIP E", "Extracting: " + entry);
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

        // Copies one byte per call through the buffered wrappers; the output closes first so its
        // buffer is flushed.
        try {

            int c;
            while ((c = inputStream.read()) != -1)
            {
                outputStream.write(c);
            }
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    public void unzip(Context context, String zipname, String location) {
        ZipFile zipfile = null;
        try {
            File arhiv = new File(zipname);
            zipfile = new ZipFile(arhiv);
            Log.e("entr", "=" + zipfile.size());
            // The first entry that throws stops extraction, and files already written stay in
            // place.
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                Log.e("entr" + location, "=" + entry.toString());
                unzipEntry(zipfile, entry, location);
            }
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            Log.e("ffff", e.toString());
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void zip(Context context, String[] _files, String zipFileName)
            throws FileNotFoundException {
        // The log is recreated on each call, so it only holds the latest run's errors.
        File file = new File(Environment.getExternalStorageDirectory(), "/Rainbow/error.log");
        if (file.exists())
            file.delete();
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is outside the try, so failing to open the log is the FileNotFoundException this
        // method declares.
        PrintStream s = new PrintStream(file);
        BufferedInputStream origin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(zipFileName);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < _files.length; i++) {
                FileInputStream fi = new FileInputStream(_files[i]);
                origin = new BufferedInputStream(fi, BUFFER);
                // Only the name after the last "/" is kept, so "/a/b/log.txt" becomes "log.txt";
                // two inputs with the same final name make the second putNextEntry throw.
                ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace(s);
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
        } finally {
            closeQuietly(origin);
            closeQuietly(out);
        }
        s.close();
    }


}
