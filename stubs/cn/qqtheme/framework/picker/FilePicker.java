/*
 * Stand-in for AndroidPicker's FilePicker (not served by the registries): a dialog that lists a
 * folder's subfolders and the files with the allowed extensions; a folder opens, ".." goes up,
 * a file is handed to the listener.
 */
package cn.qqtheme.framework.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each call to the private show(File) builds a new dialog for one folder. Its entries are a ".."
 * row for the parent when there is one, then the sorted subfolders, and in FILE mode also the
 * files whose names end with an allowed extension, ignoring case. Tapping a folder opens a fresh
 * dialog for it, and tapping a file hands its absolute path to the listener. In DIRECTORY mode
 * only the confirm button reports a path, the folder being shown.
 */
public class FilePicker {
    public static final int DIRECTORY = 0;
    public static final int FILE = 1;

    public interface OnFilePickListener {
        void onFilePicked(String currentPath);
    }

    private final Activity activity;
    private final int mode;
    private boolean showHideDir = true;
    private String rootPath = "/";
    private String[] allowExtensions;
    private OnFilePickListener listener;

    public FilePicker(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void setShowHideDir(boolean showHideDir) {
        this.showHideDir = showHideDir;
    }

    public void setRootPath(String path) {
        rootPath = path;
    }

    public void setAllowExtensions(String[] extensions) {
        allowExtensions = extensions;
    }

    public void setOnFilePickListener(OnFilePickListener listener) {
        this.listener = listener;
    }

    public void show() {
        show(new File(rootPath));
    }

    private boolean allowed(String name) {
        if (allowExtensions == null) return true;
        for (String ext : allowExtensions) {
            if (name.toLowerCase().endsWith(ext.toLowerCase())) return true;
        }
        return false;
    }

    private void show(final File dir) {
        final List<File> entries = new ArrayList<File>();
        List<String> names = new ArrayList<String>();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            if (!showHideDir && f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                entries.add(f);
                names.add(f.getName() + "/");
            } else if (mode == FILE && allowed(f.getName())) {
                entries.add(f);
                names.add(f.getName());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(dir.getAbsolutePath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File f = entries.get(which);
                        if (f.isDirectory()) {
                            show(f);
                        } else if (listener != null) {
                            listener.onFilePicked(f.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton("取消", null);
        if (mode == DIRECTORY) {
            builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) listener.onFilePicked(dir.getAbsolutePath());
                }
            });
        }
        builder.show();
    }
}
