/*
 * Converts a list of Clock objects into one string and back, for storage as text. The list is
 * copied into an ArrayList, serialized and Base64-encoded without line breaks; String2SceneList
 * decodes with the same flag and deserializes. A stored string can only be read while the Clock
 * class stays compatible with the one that wrote it.
 */
package com.valrimex.xql.util;

import android.util.Base64;

import com.valrimex.xql.vo.Clock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * 闹钟集合与SharedPreferences中保存的字符串(序列化后Base64)之间的转换
 */
public class SharedPreferencesUtils {

    public static String SceneList2String(List<Clock> list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Copying into an ArrayList makes the serialized object a plain serializable list whatever
        // list type is passed; a null list fails here.
        out.writeObject(new ArrayList<Clock>(list));
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @SuppressWarnings("unchecked")
    public static List<Clock> String2SceneList(String str)
            throws StreamCorruptedException, IOException, ClassNotFoundException {
        // A string that StringUtil.isEmpty accepts yields a new empty list instead of an
        // exception, so reading before anything was saved works.
        if (StringUtil.isEmpty(str)) {
            return new ArrayList<Clock>();
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
        try {
            // Throws ClassCastException if the stored object is not a List; elements of another
            // type fail only later, when they are used as Clock.
            return (List<Clock>) in.readObject();
        } finally {
            in.close();
        }
    }
}
