/*
 * Static helpers for files picked through content URIs: resolving a path, copying the content into
 * a temporary file, reading name and size, and deriving an extension and MIME type. The overload
 * that takes a temp directory reads the display name first. inputStreamToTmpFile then splits that
 * name with getFileExt into the temp file's prefix and suffix. FileInfo is an inner class, so
 * getFileInfo creates an outer instance to construct it.
 */
package lt.jalvivia.manodienynas.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class FileHelper {
    public static final String LOG_TAG = "FILE_HELPER";

    public static FileHelper getInstance() {
        return new FileHelper();
    }

    /**
     * Looks up the MediaStore DATA column for the URI. Any failure, including a missing row, is
     * logged and gives null, and an empty path is also turned into null.
     */
    public static String getFilePathFromContentUri(Uri selectedFileUri,
                                            ContentResolver contentResolver) {
        String filePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(selectedFileUri, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (filePath != null) {
            if (filePath.length() == 0) {
                filePath = null;
            }
        }

        return filePath;
    }

    /**
     * Copies the content behind the URI into a new temp file in tmpDir, named after its display
     * name. Returns that file's absolute path, or null if opening or copying fails.
     */
    public static String getFilePathFromContentUri(Uri selectedFileUri,
                                            ContentResolver contentResolver,
                                            File tmpDir) {
        String filePath = null;

        Cursor cursor = contentResolver.query(selectedFileUri, null, null, null, null);
        cursor.moveToFirst();
        String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        cursor.close();

        try {
            InputStream inputStream = contentResolver.openInputStream(selectedFileUri);
            filePath = inputStreamToTmpFile(inputStream, fileName, tmpDir);
            inputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return filePath;
    }

    public static FileInfo getFileInfo(Uri fileUri, ContentResolver contentResolver) {
        Cursor cursor = contentResolver.query(fileUri, null, null, null, null);
        cursor.moveToFirst();
        String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        // The size column is read as text and parsed into a long number of bytes.
        long fileSize = Long.parseLong(
            cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE))
        );

        FileHelper instance = FileHelper.getInstance();

        // Qualified creation through an outer instance is required because FileInfo is a
        // non-static inner class.
        FileHelper.FileInfo info = instance.new FileInfo(fileName, fileUri, fileSize);
        cursor.close();

        return info;
    }

    public static String inputStreamToTmpFile(InputStream inputStream, String fileName, File tmpDir) {
        String outputFilePath;

        try {
            String ext = getFileExt(fileName);
            // Without an extension the whole name is the prefix and the default temp suffix is used
            if (ext != null) {
                // Strips the extension and its dot from the prefix; for example, "report.pdf"
                // gives prefix "report" and suffix ".pdf".
                fileName = fileName.substring(0, fileName.length() - ext.length() - 1);
                ext = "." + ext;
            }

            // File.createTempFile rejects prefixes shorter than three characters, so underscores
            // are prepended. "a.pdf" becomes "__a", and ".bashrc" leaves an empty name that
            // becomes "___".
            while (fileName.length() < 3) {
                fileName = String.format("_%s", fileName);
            }

            File tmpFile = File.createTempFile(fileName, ext, tmpDir);
            FileOutputStream fos = new FileOutputStream(tmpFile);
            outputFilePath = tmpFile.getAbsolutePath();

            byte[] buf = new byte[1024];
            int len;
            try {
                // The loop stops when read returns 0 or -1. inputStream is not closed here; the
                // caller keeps ownership of it.
                while ((len = inputStream.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } finally {
                fos.close();
            }

            return outputFilePath;

        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Writes the whole stream into the given file, replacing its contents, and returns its
     * absolute path. Returns null if the file cannot be opened or a write fails; inputStream is
     * left open for the caller.
     */
    public static String inputStreamToFile(InputStream inputStream, File file) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] buf = new byte[1024];
        int len;

        try {
            while ((len = inputStream.read(buf)) > 0) {
                fos.write(buf, 0 , len);
            }
            fos.flush();
            fos.close();

            return file.getAbsolutePath();

        } catch (IOException e) {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    /**
     * Returns the lowercased text after the last dot; for example, "Scan.JPG" gives "jpg" and
     * "a.tar.gz" gives "gz". No dot or a trailing dot gives null.
     */
    public static String getFileExt(String fileName) {
        String ext = null;

        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            if (pos + 1 < fileName.length()) {
                ext = fileName.substring(pos + 1);
            }
        }

        return ext != null ? ext.toLowerCase(Locale.ENGLISH) : null;
    }

    /**
     * Expects an extension without the dot, as getFileExt returns it; MimeTypeMap returns null for
     * extensions it does not know.
     */
    public static String getMimeType(String extension) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension (extension);
    }

    /**
     * Holds a picked file's display name, URI and size in bytes as read by getFileInfo, with no
     * setters.
     */
    public class FileInfo {
        private String displayName;
        private Uri uri;
        private long size;

        public FileInfo(String displayName, Uri uri, long size) {
            this.displayName = displayName;
            this.uri = uri;
            this.size = size;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Uri getUri() {
            return uri;
        }

        public String getStringUri() {
            return uri.toString();
        }

        public long getSize() {
            return size;
        }

        @Override
        public String toString() {
            return String.format("name:%s, size:%d, uri:%s", displayName, size, uri);
        }
    }
}
