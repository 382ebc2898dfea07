/*
 * Sets up the app's working folders on external storage and offers static helpers for paths,
 * streams and text files. makeFolders must run before the folder getters. It fixes rootPath under
 * the external storage directory, creates the cache and tmp subfolders, adds a .nomedia marker and
 * empties the cache folder. Until then rootPath is null and the getters return paths starting with
 * "null/". The I/O helpers share no state and report failure by returning false or null after
 * printing the stack trace.
 */
package com.dalmevio.maller.managers;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class FileManager {
    public static final String FOLDER_CASHE = "cache";
    public static final String FOLDER_TMP = "tmp";

    private static final String TAG = FileManager.class.getSimpleName();

    private static FileManager instance = null;

    /**
     * Subfolders that makeFolders creates under rootPath, in this order.
     */
    private static final String[] folders = new String[]{FOLDER_CASHE, FOLDER_TMP};

    /**
     * Null until makeFolders gets past the mounted check.
     */
    private String rootPath;

    private FileManager() {

    }

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * If storage is not mounted, this throws before rootPath is assigned, so rootPath keeps its
     * earlier value.
     */
    public void makeFolders() throws ExceptionFolderStructureNotCreated {
        String state = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(state))) {
            throw new ExceptionFolderStructureNotCreated();
        }

        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.dalmevio.maller";

        File rootFolder = new File(rootPath);
        // The exists check comes first because mkdirs returns false for a folder that is already
        // there, which would otherwise throw on every call after the first.
        if (!rootFolder.exists()) {
            if (!rootFolder.mkdirs()) {
                throw new ExceptionFolderStructureNotCreated();
            }
        }

        for (String folder : folders) {
            File tmpFolder = new File(rootPath + "/" + folder);
            if (!tmpFolder.exists()) {
                if (!tmpFolder.mkdirs()) {
                    throw new ExceptionFolderStructureNotCreated();
                }
            }
        }

        // Runs once the folders exist; clearCache resolves the cache path from the rootPath set
        // above.
        createNoMediaFile(rootPath);
        clearCache();
    }

    public String getCasheFolderPath() {
        return rootPath + "/" + FOLDER_CASHE;
    }

    public String getTmpFolderPath() {
        return rootPath + "/" + FOLDER_TMP;
    }
    
    /**
     * Copies in 8192-byte chunks until read returns -1, and returns true only if the whole copy
     * finished. The output is flushed and closed even on failure, but the input is left open for
     * the caller.
     */
    public static boolean copyStream(InputStream input, OutputStream output) {
        boolean result = false;

        try {
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            result = true;

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Returns the text after the last slash: "/sdcard/a/b.jpg" gives "b.jpg", "dir/" gives "", and
     * "b.jpg" comes back unchanged; null or "" gives null.
     */
    public static String getFileName(String path) {
        String result = null;
        if ((path != null) && (path.length() > 0)) {
            int slash = path.lastIndexOf("/");
            if (slash != -1) {
                result = path.substring(slash + 1, path.length());
            } else {
                result = path;
            }
        }
        return result;
    }

    /**
     * Returns the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and
     * ".nomedia" gives "nomedia"; null or "" gives null.
     */
    public static String getFileExtension(String fileName) {
        String result = null;

        if ((fileName != null) && (fileName.length() > 0)) {
            int dot = fileName.lastIndexOf(".");

            if (dot != -1) {
                result = fileName.substring(dot + 1, fileName.length());

            } else {
                result = "";
            }
        }

        return result;
    }

    /**
     * Strips directories first, then everything from the last dot: "/x/a.tar.gz" gives "a.tar" and
     * "/x/.nomedia" gives "".
     */
    public static String getFileNameWithoutExtension(String fileName) {
        String result = getFileName(fileName);

        if ((result != null) && (result.length() > 0)) {
            int dot = result.lastIndexOf(".");

            if (dot != -1) {
                result = result.substring(0, dot);
            }
        }

        return result;
    }

    public static Uri pathToUri(String path) {
        Uri result = null;

        if (path != null) {
            result = Uri.parse("file://" + path);
        }

        return result;
    }

    /**
     * The empty .nomedia file tells the Android media scanner to skip this folder tree.
     * createNewFile returns false if the file already exists, and an IOException is only printed,
     * so a missing marker does not stop makeFolders.
     */
    private void createNoMediaFile(String rootPath) {
        File noMediaFile = new File(rootPath, ".nomedia");

        try {
            noMediaFile.createNewFile();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only direct entries of the cache folder; File.delete fails on a non-empty subfolder,
     * and each result is ignored.
     */
    private void clearCache() {
        String casheFolderPath = getCasheFolderPath();
        File cacheFolder = new File(casheFolderPath);

        if (cacheFolder.exists() && cacheFolder.isDirectory()) {
            File[] files = cacheFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * FileWriter replaces any existing content and writes in the default charset. Returns true
     * once the text is written and flushed; a later close failure does not change that.
     */
    public static boolean saveStringToFile(String filePath, String contents) {
        File file = new File(filePath);
        FileWriter fileWriter = null;
        boolean result = false;

        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(contents);
            fileWriter.flush();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Line breaks are dropped: "a\nb" becomes "ab". Reads up to the end of the stream.
     */
    public static String getFileAsString(InputStream inputStream) {
        // Decodes as UTF-8 and returns "" for an empty stream, or null for a null stream or a read
        // error. Closing the reader also closes the given stream.
        String result = null;
        if (inputStream != null) {
            BufferedReader bufferedReader = null;
            StringBuilder sb = new StringBuilder();

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }

                result = sb.toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        return result;
    }

}
