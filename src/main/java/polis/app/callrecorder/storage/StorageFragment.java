/*
 * Shows three figures for the current recording folder: file count, space used and free space on
 * its volume. refreshStats does the file system work on a new thread, then posts the formatted
 * strings to the UI thread. It is called from onCreateView and, through StorageActivity, after
 * preference changes to the folder or the no-media marker.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.storage2.AppPreferences;

public class StorageFragment extends Fragment {

    private View rootView;
    private AppPreferences settings;

    private long getFreeSpace() {
        File sdDir = new File(settings.getRecordingPath());
        // Reports unallocated bytes on the volume that holds the path; it gives 0 if the path
        // names no partition.
        return sdDir.getFreeSpace();
    }

    private int countFiles() {
        int fileCount = 0;
        File file;
        String path = settings.getRecordingPath();
        AppLog.log("StorageFragment", "Current Storage = " + path);
        file = new File(path);
        try {
            // listFiles returns null for a missing or unlistable folder, and the catch turns that
            // into a count of 0. The count goes one level deep and includes subfolders.
            fileCount = file.listFiles().length;
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLog.log("StorageFragment", e.toString());
        }
        return fileCount;
    }

    private static String formatSize(long size, boolean useSI) {
        int unit = useSI ? 1000 : 1024;
        if (size < unit) return size + " B";
        // exp picks the largest unit not above size. With SI, 1,500,000 gives a log ratio of about
        // 2.06, so exp is 2, the prefix is M and the text is 1.5 MB.
        int exp = (int) (Math.log(size) / Math.log(unit));
        String prefix = (useSI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (useSI ? "" : "i");
        // Formats with the default locale, so the decimal separator may be a comma, as in 1,5 MB.
        return String.format(Locale.getDefault(), "%.1f %sB", size /
                Math.pow(unit, exp), prefix);
    }

    /**
     * Sums file sizes recursively; a missing path, a non-directory or a folder that cannot be
     * listed gives 0.
     */
    private static long getDirectorySize(String path) {
        long size = 0;
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (dir.exists() && dir.isDirectory() && files != null) {
            for (File file : files) {
                // Anything that is not a plain file goes to the recursive branch.
                if (file.isFile()) {
                    System.out.println(file.getName() + " " + file.length());
                    size += file.length();
                } else
                    size += getDirectorySize(file.getPath());
            }
        }
        return size;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.storage_fragment, container, false);
        // settings must be set here before refreshStats, because the background thread reads the
        // recording path through it.
        settings = AppPreferences.getInstance();
        settings.init(getActivity().getApplicationContext());

        AppCompatActivity actAppCompat = (AppCompatActivity) getActivity();
        android.support.v7.app.ActionBar actionBar = actAppCompat.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(getString(R.string.storage));
        }

        refreshStats();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public void refreshStats() {

        new Thread(new Runnable() {
            String fileCount = "0";
            Activity activity;
            String occupiedSpace = "0";
            String freeSpace = "0";

            {
                // The activity is captured on the calling thread when the Runnable is built, so
                // rootView must already be inflated.
                this.activity = (Activity) rootView.getContext();
            }

            @Override
            public void run() {
                int i = 0;
                // The hidden-from-media-player marker file is not a recording
                if (settings.isHideFromMediaPlayer()) {
                    i += 1;
                }
                // With hiding on and 5 entries in the folder, the count shown is 4.
                this.fileCount = String.valueOf((countFiles()) - i);
                this.occupiedSpace = formatSize(getDirectorySize(settings.getRecordingPath()), true);
                this.freeSpace = formatSize(getFreeSpace(), true);
                // TextViews may only be changed on the UI thread, so the results are handed over
                // through runOnUiThread.
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) rootView.findViewById(R.id.text_sd_card_total_files_value)).setText(fileCount);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_memory_occupied_value)).setText(occupiedSpace);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_free_memory_value)).setText(freeSpace);

                    }
                });
            }
        }).start();
    }
}
