package com.rensara.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class IOUtils {

    private static final String TAG = "IOUtils";

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readStrByIs(InputStream is) throws IOException {
        // Bytes are collected first and decoded once at the end, so a UTF-8 character split across
        // two reads still decodes correctly.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
        } finally {
            // Closes the stream even when read throws. The byte buffer needs no closing.
            closeInputStream(is);
        }
        return bos.toString("UTF-8");
    }

    public static void closeInputStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the map to the file as "k=v|k=v|", replacing its content. Each entry ends with "|",
     * so the reader in EGFileUtils, which splits on "|" and appends a NUL byte to what it reads,
     * gets every value back unchanged.
     *
     * @return true when the file was written
     */
    public static boolean writeMapByOs(Map<String, String> map, File file) {
        // Entries follow the map's iteration order, e.g. {a=1, b=2} gives "a=1|b=2|". An empty map
        // writes an empty file and still returns true. A null value is written as the text "null".
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            content.append(entry.getKey()).append("=").append(entry.getValue()).append("|");
        }
        FileOutputStream fos = null;
        try {
            // Opening without append truncates the file, so old content is replaced, not extended.
            fos = new FileOutputStream(file);
            fos.write(content.toString().getBytes());
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            EGUtil.log(TAG, "writeMapByOs failed: " + e.toString());
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
