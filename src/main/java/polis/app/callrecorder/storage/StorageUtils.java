/*
 * Builds the list of storage roots that the app can write to; StoragePreferenceFragment relies on
 * the order and treats index 1 as the removable volume. Above API 18 it takes the app-specific
 * external files folders, and on API 21 and 22 it adds writable entries from a fixed list of
 * common SD card mount points. On older levels it reads the roots from the EXTERNAL_STORAGE,
 * EMULATED_STORAGE_TARGET and SECONDARY_STORAGE environment variables.
 */
package polis.app.callrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;

public class StorageUtils {

    public static ArrayList<String> getStorageDirectories(Context context) {
        ArrayList<String> rv = new ArrayList<>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {

            // ContextCompat returns one folder per volume, with null for a volume that is not
            // available, hence the null check.
            File[] externalFilesDirs = android.support.v4.content.ContextCompat.getExternalFilesDirs(context, null);
            if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                for (File file : externalFilesDirs) {
                    if(file != null) {
                        String applicationSpecificAbsolutePath = file.getAbsolutePath();
                        File createTestFile = new File(applicationSpecificAbsolutePath + "/CallRecorder/");
                        // mkdir acts as a probe: the folder is created if possible, and a root is
                        // kept only if the folder then reports writable.
                        createTestFile.mkdir();
                        if (createTestFile.canWrite()) {
                            AppLog.log("StorageUtils", applicationSpecificAbsolutePath + "\n");
                            rv.add(applicationSpecificAbsolutePath);
                        }
                    }
                }
            } else {
                // If no folders are reported at all, this falls back to the primary external
                // storage root without a write test.
                rv.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }


            // The fixed paths are probed only on API 21 and 22; API 23 and later skip them.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < 23) {
                //Add some known paths
                ArrayList<String> paths = new ArrayList<>();
                paths.addAll(Arrays.asList(getKnownSdCardPaths()));
                for (String path:paths) {
                    try {
                        File tmpDir = new File(path + "/CallRecorder/");
                        // A path counts only if its CallRecorder subfolder already exists and is
                        // writable; unlike the loop above, nothing is created here.
                        if (tmpDir.canWrite()) {
                            boolean isExist = false;
                            for(String dir:rv){
                                if(dir.contentEquals(path)) {
                                    isExist = true;
                                }
                            }
                            if(!isExist) {
                                rv.add(path);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        } else {
            final Pattern DIR_SEPARATOR = Pattern.compile("/");
            final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
            final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
            // Without an emulated target, the single root comes from EXTERNAL_STORAGE, with
            // /storage/sdcard0 as the default.
            if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    rv.add("/storage/sdcard0");
                } else {
                    rv.add(rawExternalStorage);
                }
            } else {
                String rawUserId;
                if (Build.VERSION.SDK_INT < 17) {
                    rawUserId = "";
                } else {
                    // If the last segment of the primary path is a number, such as 0 in
                    // /storage/emulated/0, it is taken as the user id and appended to the emulated
                    // target. Otherwise the target is used as it is.
                    String[] folders = DIR_SEPARATOR.split(Environment.getExternalStorageDirectory().getAbsolutePath());
                    String lastFolder = folders[folders.length - 1];
                    boolean isDigit = false;
                    try {
                        Integer.valueOf(lastFolder);
                        isDigit = true;
                    } catch (NumberFormatException ignored) {
                    }
                    rawUserId = isDigit ? lastFolder : "";


                }
                if (TextUtils.isEmpty(rawUserId)) {
                    rv.add(rawEmulatedStorageTarget);
                } else {
                    rv.add(rawEmulatedStorageTarget + File.separator + rawUserId);
                }
            }
            if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
                // SECONDARY_STORAGE holds several roots separated by File.pathSeparator, and each
                // root is added without a write test.
                String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
                Collections.addAll(rv, rawSecondaryStorages);
            }
        }
        return rv;
    }

    private static String[] getKnownSdCardPaths() {
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };
    }
}
