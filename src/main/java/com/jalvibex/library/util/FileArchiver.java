package com.jalvibex.library.util;

import org.apache.commons.io.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive, as a report's bundle is sent.
 */
public final class FileArchiver {

    private FileArchiver() {
    }

    /**
     * A file or folder to archive. A relative path is taken from the archive's folder.
     */
    public static class Entry {
        public final String path;

        public Entry(String path) {
            this.path = path;
        }
    }

    /**
     * Writes the archive anew. In it an entry is named by its path from the archive's folder, or
     * by its own name when it lies elsewhere; a folder brings its files beneath its name. Missing
     * files are left out, and an entry named twice is archived once.
     */
    public static void archive(Entry[] entries, String destination) throws IOException {
        File folder = new File(destination).getAbsoluteFile().getParentFile();
        FileHelper.prepareFile(destination);
        Set<String> names = new HashSet<>();

        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
        try {
            for (Entry entry : entries) {
                File file = new File(entry.path);
                if (!file.isAbsolute()) {
                    file = new File(folder, entry.path);
                }
                add(zip, file, nameIn(folder, file), names);
            }
        } finally {
            zip.close();
        }
    }

    private static String nameIn(File folder, File file) {
        String base = folder.getPath() + File.separator;
        String path = file.getAbsolutePath();
        return path.startsWith(base) ? path.substring(base.length()).replace(File.separatorChar, '/') : file.getName();
    }

    private static void add(ZipOutputStream zip, File file, String name, Set<String> names) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                add(zip, children[i], name + "/" + children[i].getName(), names);
            }
        } else if (file.isFile() && names.add(name)) {
            zip.putNextEntry(new ZipEntry(name));
            FileUtils.copyFile(file, zip);
            zip.closeEntry();
        }
    }
}
