/*
 * Holds one entry of the bundled parser list: its tag, version, and the class, jar file name and
 * raw resource name of the jar shipped with the app. It is built from one JSON object and kept
 * only when all four strings are non-empty.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class LocalParserEntity {
    String className;
    String pluginFileName;
    String resName;
    /**
     * Zero when the "version" key is missing, because optInt falls back to 0.
     */
    int version;
    String tagName;

    private static final String TAG = "DefaultParserEntity";

    boolean isValid(){
        if(TextUtils.isEmpty(className)||TextUtils.isEmpty(tagName)||
                TextUtils.isEmpty(pluginFileName)||TextUtils.isEmpty(resName)){
            return false;
        }else{
            return true;
        }
    }

    @Override
    public String toString() {
        return "[" + tagName + "  " + "version:  "+version+"  " + className + "]";
    }

    /**
     * Tag and version come from the top level; class, jar name ("name") and resource name ("file")
     * come from the nested "default" object. Without that object those three stay null, so
     * validation fails, the tag is logged and null is returned.
     */
    public static LocalParserEntity getLocalParserEntityFromJSONObject(JSONObject job) {
        LocalParserEntity ph = null;
        if (job != null) {
            ph = new LocalParserEntity();
            ph.tagName = job.optString("name");
            ph.version = job.optInt("version");
            JSONObject jo = job.optJSONObject("default");
            if (jo != null) {
                ph.className = jo.optString("class");
                ph.pluginFileName = jo.optString("name");
                ph.resName = jo.optString("file");
            }
            if (ph.isValid()) {
                return ph;
            } else {
                Log.i(TAG, "invalid local plugin tag : " + ph.tagName);
            }
        }

        return null;
    }
}
