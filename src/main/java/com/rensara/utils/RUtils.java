/*
 * Looks up resource ids by name and type in the app's own package at run time, so code can reach
 * layouts, strings, styles, drawables, colors and animations without compile-time ids; every typed
 * helper goes through getResIndentifier.
 */
package com.rensara.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class RUtils {

    /**
     * getIdentifier returns 0 when nothing matches, so a misspelt name yields 0 rather than an
     * error.
     */
    public static int getResIndentifier(Context mContext,String name,String type){
        return mContext.getResources().getIdentifier(name,type,mContext.getPackageName());
    }

    public static int getLayoutId(Context mContext, String name){
        return getResIndentifier(mContext,name,"layout");
    }

    public static int getViewId(Context mContext,String name){
        return getResIndentifier(mContext,name,"id");
    }

    public static int getStyleId(Context mContext,String name){
        return getResIndentifier(mContext,name,"style");
    }

    public static int getDrawId(Context mContext,String name){
        return getResIndentifier(mContext,name,"drawable");
    }

    public static Drawable getDrawable(Context mContext,String name){
       return ContextCompat.getDrawable(mContext,getDrawId(mContext,name));


    }

    public static int getStringId(Context mContext,String name){
        return getResIndentifier(mContext,name,"string");
    }

    /**
     * With an id of 0, getString throws Resources.NotFoundException, as do getDrawable and
     * getColor.
     */
    public static String getString(Context mContext,String name){
        return mContext.getResources().getString(getStringId(mContext,name));
    }

    public static int getColor(Context mContext,String name){
        return ContextCompat.getColor(mContext,getResIndentifier(mContext,name,"color"));
    }

    public static int getAnim(Context mContext,String name){
        return getResIndentifier(mContext,name,"anim");
    }


}
