/*
 * Carries one name string as a message content type: encode writes it as a JSON object with a
 * single name property in UTF-8, and the byte-array constructor reads it back. obtain is the way
 * to build one for sending, since the String constructor is private.
 */
package com.valrimex.xql.vo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 应用自己的命令消息(配对成功、添加闹钟/纪念日/相册、解除关系、资料修改),内容为JSON {"name":...}
 */
@MessageTag(value = "XQL:CmdMsg", flag = MessageTag.NONE)
public class CmdNotificationMessage extends MessageContent {

    /**
     * Both directions use UTF-8, so decoding reads back what encode wrote.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private String name;

    private CmdNotificationMessage(String name) {
        this.name = name;
    }

    public CmdNotificationMessage(byte[] data) {
        JsonObject json = new JsonParser().parse(new String(data, UTF_8)).getAsJsonObject();
        // A missing name property gives null; input that is not a JSON object makes the parse or
        // getAsJsonObject throw.
        name = json.has("name") ? json.get("name").getAsString() : null;
    }

    public static CmdNotificationMessage obtain(String name) {
        return new CmdNotificationMessage(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public byte[] encode() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        return json.toString().getBytes(UTF_8);
    }
}
