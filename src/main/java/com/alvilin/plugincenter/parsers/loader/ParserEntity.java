/*
 * Describes a parser plugin as it is recorded in the stored configuration string. The top-level
 * "name" gives the tag and "file_list" the files to verify, while the "properties" object gives
 * the version, class, jar name and two flags. getParserEntityFromString builds the entity, fills
 * the file list through getFileListFromJSONArray, and returns it only if isValid passes. Malformed
 * text or a missing "properties" object yields null.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserEntity {
    String className;
    String pluginFileName;
    ArrayList<ParserFileEntity> fileList;
    int version;
    String tagName;
    /**
     * Left at true unless parsing finds "update_directly" present with a value other than 1.
     */
    boolean updateDirectly = true;
    boolean useDefaultLib = false;

    private static final int PLUGIN_UPDATE_DIRECTLY_TRUE = 1;

    boolean isValid() {
        if (TextUtils.isEmpty(tagName) || TextUtils.isEmpty(className) || TextUtils.isEmpty(pluginFileName)
                || fileList == null || fileList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        return "[" + tagName + "   " + "version:   " + version + "   " + className + "]";
    }

    public static ParserEntity getParserEntityFromString(String json) {
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject job = new JSONObject(json);
                JSONObject prop = job.optJSONObject("properties");
                if (prop != null) {
                    ParserEntity pe = new ParserEntity();
                    pe.tagName = job.optString("name");
                    pe.version = prop.optInt("version");
                    // A missing key falls back to 1, so it reads as true; "update_directly": 0
                    // gives false.
                    pe.updateDirectly = (prop.optInt("update_directly", PLUGIN_UPDATE_DIRECTLY_TRUE) == PLUGIN_UPDATE_DIRECTLY_TRUE);
                    pe.pluginFileName = prop.optString("plugin_file_name");
                    pe.className = prop.optString("class_name");
                    pe.fileList = getFileListFromJSONArray(job.optJSONArray("file_list"));
                    // Only the exact value 1 enables the app's own native library directory; a
                    // missing key or any other value gives false.
                    pe.useDefaultLib = prop.optInt("use_default_lib", 0) == 1;
                    if (pe.isValid()) {
                        return pe;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a null or empty array. Entries that are not objects, or that fail
     * ParserFileEntity validation (including an unsupported CPU), are skipped. A non-empty array
     * can therefore still give an empty list, which isValid rejects.
     */
    private static ArrayList<ParserFileEntity> getFileListFromJSONArray(JSONArray ja) {
        ArrayList<ParserFileEntity> fl = null;
        if (ja != null && ja.length() > 0) {
            fl = new ArrayList<ParserFileEntity>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject f = ja.optJSONObject(i);
                if (f != null) {
                    ParserFileEntity pf = new ParserFileEntity();
                    pf.fileName = f.optString("name");
                    pf.md5 = f.optString("md5");
                    pf.cpu = f.optString("cpu");
                    if (pf.isValid()) {
                        fl.add(pf);
                    }
                }
            }
        }
        return fl;
    }
}
