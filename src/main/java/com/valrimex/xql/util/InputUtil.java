/*
 * Reads back one object that was stored with Java serialization in a named file under the external
 * storage root, such as the files OutputUtil writes. readListFromSdCard only casts that same
 * result to a raw List.
 */
package com.valrimex.xql.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * 从SD卡(外部存储根目录)读取序列化保存的对象,文件不存在或无法读取时返回null
 */
public class InputUtil {

    public Object readObjectFromSdCard(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // A missing file gives null without an exception. Any failure to open, read or deserialize
        // also gives null and only prints the stack trace, so callers cannot tell these cases
        // apart.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
    public List readListFromSdCard(String name) {
        // Throws ClassCastException if the stored object is not a List; a null result passes
        // through as null.
        return (List) readObjectFromSdCard(name);
    }
}
