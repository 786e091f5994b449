/*
 * Static helpers for the JavaScript bridge. callJs serializes an LdJson and runs it in the WebView
 * as a call to jsBridge.callJs with one string argument. CallMethod reads the "cmd" field and
 * invokes the matching entry of a name-to-Method map, and registerMetheds builds that map by
 * reflection. log writes debug lines to logcat under a fixed tag.
 */
package com.dortavio.imp;

import android.os.Build;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class LdUtil {

    public static void callJs(LdJson ldjson, WebView wv){

        String t = ldjson.getJsonStr();
        // escape for embedding in a single-quoted JS string literal
        t = t.replace("\\", "\\\\").replace("'", "\\'");
        t = "javascript:jsBridge.callJs('" + t + "')";
        // evaluateJavascript exists only from KitKat on, so older devices load a javascript: URL
        // instead; both paths ignore the value the script returns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            wv.loadUrl(t);

        } else {
            wv.evaluateJavascript(t, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }

    }


    public static void callJs(String cmd, WebView wv) {
        LdJson json = new LdJson();
        json.addStr("cmd",cmd);
        callJs(json, wv);
    }

    public static void log(String msg) {
        Log.d("cocos2d-x", msg);
    }


    /**
     * Failures printed here, including an exception thrown inside the target method, leave the
     * result as ""; a target that returns null yields null.
     */
    private static String CallMethod(Object sdkObject, Method m, LdJson ldJson){
        String ret = "";
        try {
            ret = (String) m.invoke(sdkObject, ldJson);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static String CallMethod(Object sdkObject, Map<String, Method> methods, LdJson ldJson) {
        String cmdVal = ldJson.getStr("cmd");
        String ret = "";
        // The lookup is exact and case-sensitive, so "Login" does not match a registered "login".
        if (methods.containsKey(cmdVal)){
            ret = CallMethod(sdkObject, methods.get(cmdVal), ldJson);
            log("ret:" + ret);
        } else {
            log(cmdVal + " func not found in native");
        }
        return ret;
    }

    /**
     * Keeps each public method, inherited ones included, whose first parameter's fully qualified
     * class name contains "LdJson"; the map key is the plain method name.
     */
    public static void registerMetheds(Map<String, Method> methods, String class_name){
        Class testClass = null;
        //通过反射机制获得一个实体类的实例化对象
        try {
            testClass = Class.forName(class_name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        //用反射获得一个类实现的所有方法以及这些方法的参数
        Method[] method_arr = testClass.getMethods();
        for (int i =0; i < method_arr.length; i++){
            Method m = method_arr[i];
            Class[] paramTypes = m.getParameterTypes();
            if (paramTypes.length >= 1 && (paramTypes[0].getName().indexOf("LdJson")) >= 0){
                log("method:"+ m.getName());
                methods.put(m.getName(), m);
            }
        }
    }
}
