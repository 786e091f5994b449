package com.rensara.event;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.rensara.utils.EGFileUtils;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local store for per-key event counts, per-key re-upload string sets and the gene id. Counts and
 * re-upload sets sit in separate preference files, so each can be cleared without touching the
 * other.
 */
public class SDKCount{

    /**
     * 存储事件个数的文件
     */
    private final static String EG_SDK_COUNT_FILE = "eg_sdk_event_count";
    /**
     * 保存重新发送的set
     */
    private final static String EG_SDK_REUP_FILE = "eg_event_reup";
    private final static String EVENT_GENE_ID = "android_gene_id";

    /**
     * 为true，每个事件发生后都会将事件个数记录到本地文件
     */
    private final static boolean isSaveSdk = true;

    /**
     * 保存某个int
     * @param context
     * @param key
     * @param value
     */
    private static void saveIntByPref(final Activity context, final String key, int value) {
        // The count is stored as a string, so every reader has to parse it back; getAllSdkCount
        // does so with 0 as the fallback.
        EGPreference.saveByPref(context, key, value + "", EG_SDK_COUNT_FILE);
    }

    /**
     * 事件发生保存次数
     * @param context
     * @param key
     */
    public static void saveSdkCount(final Activity context, final String key) {
        if (!isSaveSdk){
            return;
        }
        // A key never saved before reads as 0, so its first event stores "1".
        int count = getSdkCount(context, key);
        count++;
        saveIntByPref(context, key, count);
    }

    /**
     * 获取事件保存个数
     * @param context
     * @param key
     * @return
     */
    private static int getSdkCount(final Activity context, final String key) {
        return EGPreference.getIntByPref(context, key, 0, EG_SDK_COUNT_FILE);
    }

    /**
     * 获取所有的事件保存个数
     * @param context
     * @return
     */
    public static Map<String, Integer> getAllSdkCount(Context context) {
        // the counts are saved as strings (saveIntByPref): each is read back as a number
        Map<String, Integer> counts = new HashMap<String, Integer>();
        // Each stored value is turned into text and parsed, with 0 passed to str2Int as the
        // fallback.
        for (Map.Entry<String, ?> e : EGPreference.getMapByPref(context, EG_SDK_COUNT_FILE).entrySet()) {
            counts.put(e.getKey(), EGUtil.str2Int(String.valueOf(e.getValue()), 0));
        }
        return counts;
    }

    /**
     * 清空事件保存个数
     * @param context
     */
    public static void clearCount(Context context) {
        EGPreference.clearFileByPref(context, EG_SDK_COUNT_FILE);
    }

    /**
     * 清空重发事件
     * @param context
     */
    static void clearEvents(final Context context) {
        EGPreference.clearFileByPref(context, EG_SDK_REUP_FILE);
    }

    /**
     * 保存重发事件
     * @param context
     * @param key
     * @param time
     */
    static void saveReupEvent(final Context context, final String key, Set<String> time) {
        SharedPreferences p = context.getSharedPreferences(EG_SDK_REUP_FILE, Context.MODE_PRIVATE);
        // commit writes synchronously. The set replaces any set already stored under this key.
        p.edit().putStringSet(key, time).commit();
    }

    /**
     * 获取对应的重发事件
     * @param context 上下文
     * @param event   事件名
     * @return Set<String>
     */
    static Set<String> getReupEvent(final Context context, final String event) {
        SharedPreferences p = context.getSharedPreferences(EG_SDK_REUP_FILE, Context.MODE_PRIVATE);
        // A missing event gives a new empty set, not null. A set returned by SharedPreferences
        // must not be changed in place, so copy it, change the copy, then save it.
        return p.getStringSet(event, new HashSet<String>());
    }

    static Map<String, Set<String>> getAllReupEvent(Context context) {
        // Unchecked cast: every value in this file must be a string set, as saveReupEvent writes
        // them.
        return (Map<String, Set<String>>) EGPreference.getMapByPref(context, EG_SDK_REUP_FILE);
    }

    /**
     * 保存基因id
     * @param context
     * @param geneId
     */
    static void saveGeneId(Context context, String geneId){
        // Stored through EGFileUtils under EVENT_GENE_ID, not through the preference helpers used
        // above.
        EGFileUtils.saveString(context, EVENT_GENE_ID, geneId);
    }

    /**
     * 获取本地保存的基因id
     * @param context
     * @return
     */
    public static String getGeneId(Context context){
        return EGFileUtils.readString(context, EVENT_GENE_ID);
    }


}
