/*
 * Writes one Serializable object with Java serialization to a caller-named file under the external
 * storage root. Parent folders are created first, and the result is true on success and false on
 * any exception. writeListIntoSDcard copies the list into an ArrayList before writing it.
 */
package com.valrimex.xql.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 将对象序列化保存到SD卡(外部存储根目录)上,以name为文件名
 */
public class OutputUtil {

    public boolean writObjectIntoSDcard(String name, Serializable object) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        ObjectOutputStream out = null;
        try {
            // The name may contain subfolders, such as a/b.dat, and mkdirs creates them before the
            // file is opened.
            file.getParentFile().mkdirs();
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean writeListIntoSDcard(String name, List<?> list) {
        // The ArrayList copy makes the written object serializable whatever list type is passed
        // in; its elements still have to be serializable.
        return writObjectIntoSDcard(name, new ArrayList<Object>(list));
    }
}
