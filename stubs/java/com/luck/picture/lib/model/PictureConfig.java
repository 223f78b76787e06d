/*
 * Stand-in for the picture picker (not served by any registry): a plain picker. openPhoto lists
 * the jpg/jpeg/png files of the phone's pictures folder, newest first, in a dialog (multi-choice up
 * to the configured maximum, single-choice in mode 2) and hands the chosen ones to the callback as
 * LocalMedia with their original paths. externalPicturePreview opens a picture with ACTION_VIEW.
 */
package com.luck.picture.lib.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PictureConfig {
    private static final PictureConfig INSTANCE = new PictureConfig();
    private FunctionConfig config = new FunctionConfig();

    public interface OnSelectResultCallback {
        void onSelectSuccess(List<LocalMedia> resultList);
    }

    public static void init(FunctionConfig config) {
        INSTANCE.config = config;
    }

    public static PictureConfig getPictureConfig() {
        return INSTANCE;
    }

    public void openPhoto(final Activity activity, final OnSelectResultCallback callback) {
        // Only the top level of the public Pictures folder is listed, so images in subfolders or
        // elsewhere on the device are never offered, unlike the library, which gathers images from
        // the media store.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String name = file.getName().toLowerCase(Locale.US);
                return file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"));
            }
        });
        if (files == null || files.length == 0) {
            Toast.makeText(activity, "没有图片", Toast.LENGTH_SHORT).show();
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return b.lastModified() < a.lastModified() ? -1 : b.lastModified() > a.lastModified() ? 1 : 0;
            }
        });
        final File[] pictures = files;
        String[] names = new String[pictures.length];
        for (int i = 0; i < pictures.length; i++) {
            names[i] = pictures[i].getName();
        }
        final boolean single = config.selectMode == FunctionConfig.MODE_SINGLE;
        final int max = single ? 1 : config.maxSelectNum;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("选择图片");
        if (single) {
            builder.setSingleChoiceItems(names, -1, null);
        } else {
            builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    ListView list = ((AlertDialog) dialog).getListView();
                    if (isChecked && list.getCheckedItemCount() > max) {
                        list.setItemChecked(which, false);
                        Toast.makeText(activity, "你最多可以选择" + max + "张图片", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        builder.setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView list = ((AlertDialog) dialog).getListView();
                List<LocalMedia> chosen = new ArrayList<LocalMedia>();
                for (int i = 0; i < pictures.length; i++) {
                    if (list.isItemChecked(i)) {
                        chosen.add(new LocalMedia(pictures[i].getPath()));
                    }
                }
                if (!chosen.isEmpty()) {
                    callback.onSelectSuccess(chosen);
                }
            }
        }).show();
    }

    public void externalPicturePreview(Context context, int position, List<LocalMedia> medias) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Only the picture at position is handed to an outside viewer, and the rest of medias is
        // ignored, whereas the library opens its own preview screen that pages through the whole
        // list.
        intent.setDataAndType(Uri.fromFile(new File(medias.get(position).getPath())), "image/*");
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("PictureConfig", "no viewer for the picture: " + e);
        }
    }
}
