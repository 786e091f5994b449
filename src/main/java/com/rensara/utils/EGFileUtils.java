/*
 * Stores SDK key/value settings as strings in a named Android preference store. When the SDK
 * manager reports an old game, a file at external storage root plus "/com.rensara.sdk2/acc" is
 * used as a fallback. On a preference miss, reads parse that file as pipe-separated key=value
 * records and copy any found value into preferences. Writes go to preferences, while
 * updateFileByKey deletes a key from the file and clearPrefs empties both stores. Separately,
 * asset property files can be loaded into a caller-supplied map.
 */
package com.rensara.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.rensara.sdk.mgr.EGSDKMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class EGFileUtils {
    private static String EG_SDK_PREF_TAG = "com.rensara.sdk.acc2";
    private static String EG_SDK_SDCARD_DIR = "/com.rensara.sdk2";
    private static String EG_SDK_SDCARD_FILE = "/acc";

    public static String EG_LOGIN_DIRECTLY = "login_directly";
    public static String EG_SDK_LOGIN_TYPE = "login_type";
    public static String EG_SDK_DEVICEID = "deviceid";
    public static String EG_ACC_CURSOR = "eg_cursor";
    public static String EG_SDK_LOGIN_NAME = "eg_account";
    public static String EG_SDK_LOGIN_OLDPWD = "eg_oldPwd";
    public static String EG_SDK_LOGIN_NEWPWD = "eg_newPwd";
    public static String EG_ACC_LOGIN_TYPE = "eg_type";
    public static String EG_SDK_DEVICEREG = "devicereg";
    public static String EG_SDK_ADID = "advertise_id";
    public static String EF_SDK_IS_ADID_DONE = "get_adid_done";

    /**
     * External storage counts as present only when its state equals MEDIA_MOUNTED, so a read-only
     * mount is treated as absent.
     */
    public static boolean isSdCardExist() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing or empty stored string yields defVal; otherwise EGUtil.getIntFromString parses it
     * with the same default, so stored "42" returns 42.
     */
    public static int readInt(Context context, String key, int defVal) {
        String recordStr = readString(context, key);
        int readValue = defVal;
        if (recordStr != null && recordStr.length() > 0) {
            readValue = EGUtil.getIntFromString(
                    recordStr, defVal);
        }
        return readValue;
    }

    /**
     * Preferences are read with an empty default, and only an empty result in old-game mode with
     * mounted storage falls through to the external file.
     */
    public static String readString(Context context, String key) {
        String ret = EGPreference.getStrByPref(context, key, "", EG_SDK_PREF_TAG);
        boolean isOldGame = EGSDKMgr.getInstance().getIsOldGame();
        if (isOldGame && TextUtils.isEmpty(ret) && isSdCardExist()) {
            Map<String, String> tmpMap = readPrefsFromSdcard();
            if (tmpMap != null) {
                if (tmpMap.containsKey(key)) {
                    ret = tmpMap.get(key);
                    // Copying the file value into preferences means later reads of this key are
                    // served from preferences and skip the file.
                    saveString(context, key, ret);
                }
            }
        }
        return ret;
    }

    /**
     * The int is stored as decimal text, e.g. 7 becomes "7", which readInt parses back.
     */
    public static void saveInt(Context context, String key, int value) {
        String strValue = value + "";
        saveString(context, key, strValue);
    }

    public static void saveString(Context context, String key, String value) {
        EGPreference.logDbg("saveString to data:" + key);
        EGPreference.saveByPref(context, key, value, EG_SDK_PREF_TAG);
    }

    /**
     * Touches only the external file, leaving preferences alone, so a later readString miss cannot
     * bring this key back from the file; the file is rewritten only when the key is actually
     * present.
     */
    public static void updateFileByKey(String key, String value) {
        boolean isSdcardExist = isSdCardExist();
        boolean isOldGame = EGSDKMgr.getInstance().getIsOldGame();
        if (isSdcardExist && isOldGame) {
            Map<String, String> tmpMap = readPrefsFromSdcard();
            if (tmpMap != null) {
                if (tmpMap.containsKey(key)) {
                    tmpMap.remove(key);
                    writePrefsToSdcard(tmpMap);
                }
            }
        }
    }

    /**
     * Returns null when the file is absent, reports zero available bytes, yields nothing on read,
     * or throws; otherwise the whole content is read in a single read call.
     */
    private static Map<String, String> readPrefsFromSdcard() {
        String cfgPathName = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + EG_SDK_SDCARD_DIR + EG_SDK_SDCARD_FILE;
        File cfgFile = new File(cfgPathName);
        if (cfgFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cfgFile);
                int cfgLen = fis.available();
                if (cfgLen > 0) {
                    byte[] cfgContent = new byte[cfgLen+1];
                    int readCount = fis.read(cfgContent);
                    if (readCount > 0) {
                        // Bytes are decoded with the platform default charset before parsing.
                        String content = new String(cfgContent);
                        return getKeyValueMap(content);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeInputStream(fis);
            }
        }
        return null;
    }

    /**
     * Records are split on a literal pipe, since the regex escape is needed. Records without '='
     * or starting with '=' are skipped. For example, "a=1|b=2|c" gives {a=1, b=2}, and "k=x=y"
     * keeps only "x". "k=" splits to a single element and is dropped. A later duplicate key
     * overwrites an earlier one.
     */
    private static Map<String, String> getKeyValueMap(String content) {
        Map<String, String> ret = new HashMap<String, String>();
        String regEx = "\\|";
        String[] recordArr = content.split(regEx);
        for (String str : recordArr) {
            int kvPos = str.indexOf("=");
            if (kvPos > 0) {
                String regKey = "=";
                String[] tmpArr = str.split(regKey);
                if (tmpArr.length >= 2) {
                    ret.put(tmpArr[0], tmpArr[1]);
                }
            }
        }
        return ret;
    }

    /**
     * mkdir creates only the last directory level. If the directory still does not exist, nothing
     * is written and false is returned; otherwise the result of IOUtils.writeMapByOs is returned.
     */
    private static boolean writePrefsToSdcard(Map<String, String> tmpMap) {
        boolean ret = false;
        String cfgPathName = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + EG_SDK_SDCARD_DIR;
        File cfgFile = new File(cfgPathName);
        if (!cfgFile.exists()) {
            cfgFile.mkdir();
        }
        if (cfgFile.exists()) {
            File scardFile = new File(
                    cfgFile.getAbsolutePath() + EG_SDK_SDCARD_FILE);

            ret = IOUtils.writeMapByOs(tmpMap, scardFile);
        }
        return ret;
    }

    /**
     * In old-game mode the external file is emptied first. Preferences are cleared afterwards
     * whatever the file result was.
     */
    public static void clearPrefs(Context context) {
        boolean isOldApk = EGSDKMgr.getInstance().getIsOldGame();
        if (isOldApk){
            boolean isSdcardExist = isSdCardExist();
            if (isSdcardExist) {
                boolean ret = clearPrefsOfSdcard();
                if (ret) {
                    EGPreference.logDbg("clearPrefs form sd card!");
                }
            }
        }
        EGPreference.clearFileByPref(context, EG_SDK_PREF_TAG);
    }

    /**
     * Clearing writes an empty map, which replaces the file content rather than deleting the file.
     */
    private static boolean clearPrefsOfSdcard() {
        Map<String, String> tmpMap = new HashMap<String, String>();
        return writePrefsToSdcard(tmpMap);
    }

    /**
     * 读取Assets文件夹下的配置文件
     * @param context
     */
    private static Properties getProperties(Context context, String filename){
        // A missing or unreadable asset only prints the error, so the caller always receives a
        // Properties object, possibly empty.
        AssetManager assetManager = context.getAssets();
        Properties properties = new Properties();
        InputStream inputStream;
        try {
            inputStream = assetManager.open(filename);
            properties.load(inputStream);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return properties;
    }

    /**
     * 将上传的事件集合以map<String,String>的格式返回
     */
    public static Map<String,String> getProperties2Map(Context context,String filename, Map<String,String> saveMap){
        // Entries are added into the caller's saveMap, which is mutated and returned. Same-named
        // keys already in it are overwritten.
        Properties properties = getProperties(context,filename);
        // 获得Properties集合对象的所有属性名
        Enumeration<?> eventnames = properties.propertyNames();
        while(eventnames.hasMoreElements()){
            // Properties.load produces only String keys, so this cast holds for loaded assets.
            String eventname = (String)eventnames.nextElement();
            String realEventname = properties.getProperty(eventname);
            saveMap.put(eventname, realEventname);
        }
        return saveMap;
    }
}
