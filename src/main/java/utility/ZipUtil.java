/*
 * Builds a ZIP archive from a set of files and extracts chosen entries back to given files. Both
 * methods stream through an 8 KB buffer, log each entry, and print and rethrow any failure.
 * Entries are matched to files by base name alone, so folder paths are not stored in the archive.
 */
package utility;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER = 8192;

    public void zip(File[] filePaths, File outputFileName) throws IOException {
        try (FileOutputStream dest = new FileOutputStream(outputFileName);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {

            byte data[] = new byte[BUFFER];

            // An empty array still produces a valid archive with no entries.
            for (int i = 0; i < filePaths.length; i++) {
                Log.v("Compress", "Adding: " + filePaths[i]);
                try (FileInputStream fi = new FileInputStream(filePaths[i]);
                     BufferedInputStream origin = new BufferedInputStream(fi,
                        BUFFER)) {

                // Two inputs with the same name in different folders make putNextEntry throw a
                // ZipException for the duplicate entry.
                ZipEntry entry = new ZipEntry(filePaths[i].getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                }
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // the caller must not take a missing or damaged archive for a done one
            throw e;
        }
    }

    public void unzip(File[] filePaths, File sourceFile) throws IOException {
        try (InputStream in = new FileInputStream(sourceFile);
             ZipInputStream zin = new ZipInputStream(new BufferedInputStream(
                    in))) {

            ZipEntry ze = null;
            byte[] buffer = new byte[BUFFER];

            // Entries whose name matches no target are skipped, and closeEntry moves past their
            // unread bytes.
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("entry", "found: " + ze.getName());
                if (ze.isDirectory()) {
                    continue;
                }
                for (File filePath : filePaths) {

                    // Case is ignored, so an entry "Data.db" fills a target named "data.db"; an
                    // existing target file is overwritten.
                    if (filePath.getName().equalsIgnoreCase(ze.getName())) {
                        try (OutputStream out = new FileOutputStream(filePath)) {
                        int c;
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so only this entry's bytes are copied.
                        while ((c = zin.read(buffer, 0, BUFFER)) != -1)
                            out.write(buffer, 0, c);

                        out.close();
                        }
                    }
                }
                zin.closeEntry();
            }

            in.close();
            zin.close();
        } catch (Exception e) {
            e.printStackTrace();
            // the caller must not take a missing or damaged archive for a done one
            throw e;
        }

    }

}
