package com.dralatec.dlc;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the DLC module. Every path given is relative to the app's files dir.
 */
public class DLCUtils {

    private static final String TAG = "DRALATEC DLCUtils";

    private static File fileOf(String relativePath) {
        return new File(DralatecApp.getAppContext().getFilesDir(), relativePath);
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // The result of delete is ignored; callers check afterwards whether the file still exists.
        file.delete();
    }

    /**
     * @return true when the path is gone afterwards, also when it never was
     */
    public static boolean deleteRecursiveFromFS(String relativePath) {
        File file = fileOf(relativePath);
        deleteTree(file);
        return !file.exists();
    }

    /**
     * @return true when the file is gone afterwards, also when it never was
     */
    public static boolean deleteFileFromFS(String relativePath) {
        File file = fileOf(relativePath);
        // File.delete fails on a non-empty directory, so this returns false for one.
        file.delete();
        return !file.exists();
    }

    /**
     * Copies the tree at fromPath into toPath.
     *
     * @return true when every file was copied
     */
    public static boolean copyOnFS(String fromPath, String toPath, boolean overwrite) {
        return copyTree(fileOf(fromPath), fileOf(toPath), overwrite);
    }

    private static boolean copyTree(File from, File to, boolean overwrite) {
        // On a directory the copy recurses; an empty directory gives true and creates nothing at
        // the target.
        File[] children = from.listFiles();
        if (children != null) {
            boolean copied = true;
            for (File child : children) {
                // &= still copies the remaining children after a failure and reports false once
                // any has failed.
                copied &= copyTree(child, new File(to, child.getName()), overwrite);
            }
            return copied;
        }
        // A missing source fails; an existing target without overwrite also counts as a failure
        // and is left untouched.
        if (!from.isFile() || (to.exists() && !overwrite)) {
            return false;
        }
        try {
            // Directories are never copied on their own, so the target's parents are created here.
            to.getParentFile().mkdirs();
            // overwrite was checked above; without REPLACE_EXISTING, Files.copy would throw on an
            // existing target. java.nio.file needs Android API level 26.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Couldn't copy " + from + " to " + to + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @return the paths, relative to the files dir ("dralatec/dlc/package/file"), of all files
     * below relativePath
     */
    public static List<String> getListPathsInLocalFS(String relativePath) {
        List<String> paths = new ArrayList<String>();
        // The trailing separator makes the substring drop the slash too: "/x/files/" and
        // "/x/files/dralatec/dlc/p/f" give "dralatec/dlc/p/f".
        String filesDir = DralatecApp.getAppContext().getFilesDir().getAbsolutePath() + File.separator;
        for (String path : getListPathsFS(relativePath)) {
            // Separators become "/", so the result looks the same on any platform.
            paths.add(path.substring(filesDir.length()).replace(File.separatorChar, '/'));
        }
        return paths;
    }

    /**
     * @return the absolute paths of all files below relativePath
     */
    public static List<String> getListPathsFS(String relativePath) {
        List<String> paths = new ArrayList<String>();
        listFiles(fileOf(relativePath), paths);
        return paths;
    }

    private static void listFiles(File file, List<String> paths) {
        // Empty directories add no entry.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                listFiles(child, paths);
            }
        } else if (file.isFile()) {
            paths.add(file.getAbsolutePath());
        }
    }

    public static String getPathsFS(String relativePath, String fileName) {
        return new File(fileOf(relativePath), fileName).getAbsolutePath();
    }
}
