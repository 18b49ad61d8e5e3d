/*
 * Loads background map scale information from a zip archive. importBackgroundMaps opens the
 * archive and walks its entries, skipping macOS metadata and non-.srmp names. It passes each
 * remaining entry as a UTF-8 reader to the inherited readBackgroundScaleInfo. Errors are printed
 * rather than thrown, and the archive is closed in every case. prependSourceInfo prefixes text
 * with the archive path.
 */
package org.quatabex.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class ZipBackgroundMapReader extends BackgroundMapReader {

    private ZipFile zipFile;

    public ZipBackgroundMapReader(File mapFile) {
        super(mapFile);
    }

    @Override
    void importBackgroundMaps() throws BackgroundMapException {
        try {
            zipFile = new ZipFile(mapFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (useZipEntry(entry) && entry.getName().endsWith(".srmp")) {
                    try (BufferedReader reader =
                            new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8))) {
                        readBackgroundScaleInfo(reader);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private boolean useZipEntry(ZipEntry entry) {
        if (entry == null) {
            return false;
        }
        String name = entry.getName();
        // Skip macOS resource fork entries
        return !name.startsWith("__MACOSX") && !name.contains("/._");
    }

    @Override
    String prependSourceInfo(String line) {
        String source = mapFile.getAbsolutePath();
        // Example: /maps/set.zip becomes /maps/set.zip/ followed by the line.
        if (!source.endsWith(File.separator)) {
            source = source + File.separator;
        }
        line = source + line;
        return line;
    }
}
