/*
 * Loads parser plugins from jar files through DexClassLoader and keeps one instance per tag.
 * getParser compares the configured entry, a JSON string in the "plugin_info" preferences, with
 * the bundled entry from the "plugin_list.json" asset. It loads the configured jar unless the
 * bundled version is higher, first checking each listed file by MD5 and, if needed, restoring it
 * from a ".back" copy or from download directories; otherwise it falls back to the jar copied out
 * of a raw resource. The parser, version and bundled-entry maps are shared state that release
 * clears. Failures and updates that cannot be applied are reported to the host through the bridge
 * callback as message maps.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.utils.MD5Tool;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginLoader {
    private AbstractParser.BridgeCallback mCallback;
    /**
     * Loaded parsers by tag; getOrCreateLocalParser returns an entry from here before creating
     * anything, whatever its origin.
     */
    private HashMap<String, AbstractParser> mParserList = new HashMap<String, AbstractParser>();
    /**
     * Version of each loaded parser; 0 marks a bundled parser, so any configured version above 0
     * counts as newer.
     */
    private HashMap<String, Integer> mVersionList = new HashMap<String, Integer>();
    /**
     * Bundled entries by tag, filled on the first lookup. If the asset cannot be read the map
     * stays empty and the asset is read again on each lookup.
     */
    private HashMap<String, LocalParserEntity> mDefaultParserHolderList = new HashMap<String, LocalParserEntity>();
    private static final String TAG = "PluginLoader";

    /**
     * Set when /sdcard/Debug exists; it only switches on the verbose logcat output.
     */
    private boolean mDebug = false;

    public PluginLoader() {
        try {
            File df = new File("/sdcard/Debug");
            if (df != null && df.exists()) {
                mDebug = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBridgeCallback(AbstractParser.BridgeCallback cb) {
        mCallback = cb;
    }

    /**
     * Each parser gets "release" inside its own try, so one failing parser does not stop the rest.
     * Clearing the maps afterwards means the next getParser reloads plugins and rereads the asset.
     */
    public void release() {
        try {
            JSONObject params = new JSONObject();
            params.put("command", "release");

            for (AbstractParser p : mParserList.values()) {
                try {
                    p.executeTask(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mParserList.clear();
            mVersionList.clear();
            mDefaultParserHolderList.clear();
            Log.i(TAG,"kill process realse resources ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One try wraps the whole loop, so an exception from one parser skips the remaining ones; the
     * maps are left untouched.
     */
    public void stop() {
        try {
            JSONObject params = new JSONObject();
            params.put("command", "stop");

            for (AbstractParser p : mParserList.values()) {
                p.executeTask(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Version rule, traced: bundled 3 with configured 2 uses the bundled jar, while equal versions
     * use the configured one. The helper returns null when the cached parser is already current,
     * so the fall-through below returns that cached instance.
     */
    public synchronized AbstractParser getParser(Context ctx, String tag) {
        AbstractParser parser = null;
        if (TextUtils.isEmpty(tag)) {
            return null;
        }
        ParserEntity parseEntity = getParserEntity(ctx, tag);
        LocalParserEntity localEntity = getDefaultParserEntity(ctx, tag);
        logcat("parserEntity : " + parseEntity + "    localEntity    " + localEntity);
        // A missing, malformed or invalid configuration all arrive here as null; the stored key is
        // removed and the bundled jar is tried next.
        if (parseEntity == null) {
            onPluginLoadError(ctx,tag);
            Log.i(TAG,"parsers config error ???????????????");
        }else if (!isUseLocalParser(localEntity, parseEntity)) {
            parser = getParser(ctx, parseEntity);
            logcat("getserver parser >>> " + parser);
            if (parser != null) {
                // Replaces any earlier instance under this tag; the old one is sent no command
                // here.
                mParserList.put(tag, parser);
                mVersionList.put(tag, parseEntity.version);
                return parser;
            }
        }
        // Reached when there is no usable configuration, the bundled version is higher, or the
        // configured path gave null. It returns null when there is no cached parser and no bundled
        // entry.
        parser = getOrCreateLocalParser(ctx, tag, localEntity);
        
        return parser;
    }

    /**
     * A parser already cached under the tag wins; otherwise one is built from the bundled jar and
     * recorded with version 0.
     */
    private synchronized AbstractParser getOrCreateLocalParser(Context ctx, String tag, LocalParserEntity localE) {
        AbstractParser parser = null;
        parser = mParserList.get(tag);
        if(parser!=null){
            Log.i(TAG,"it already loaded  parser "+tag+" return directly");
        }else{
            parser = createDefaultParser(ctx, localE);
            if (parser != null) {
                mParserList.put(tag, parser);
                mVersionList.put(tag, 0);
                logcat("get local parser : " + tag);
            }
        }
        return parser;
    }

    private boolean isUseLocalParser(LocalParserEntity localE, ParserEntity parE) {
        // localE not null && parE null use local
        // localE not null && localE.version>parE.version  use local
        
        boolean use = false;
        if(localE!=null){
            if(parE==null){
                use = true;
            }else if(localE.version>parE.version){
                use = true;
            }
        }
        
        return use;
    }

    private ParserEntity getParserEntity(Context ctx, String tag) {
        String parserInfo = getParserInfo(ctx, tag);
        return ParserEntity.getParserEntityFromString(parserInfo);
    }

    /**
     * Gives an empty string when the key is absent or reading fails, which the parser then turns
     * into a null entity.
     */
    private String getParserInfo(Context ctx, String tag) {
        String jStr = "";

        try {
            SharedPreferences sp = ctx.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS);
            jStr = sp.getString(tag, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jStr;
    }

    private void logcat(String msg) {
        if (mDebug && !TextUtils.isEmpty(msg)) {
            Log.v(TAG, msg);
        }
    }

    /**
     * Removes the stored configuration so the next lookup finds no configured entry, then posts a
     * "plugin_load_error" message carrying the tag.
     */
    private void onPluginLoadError(Context context, String tag) {
        try{
            SharedPreferences sp = context.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS);
            if(sp!=null){
                sp.edit().remove(tag).commit();
            }
            if(mCallback!=null){
                Map<String, Object> msg = new HashMap<String, Object>();
                msg.put("message_type", "plugin_load_error");
                msg.put("plugin_tag", tag);
                mCallback.messageEvent(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A load is attempted when no parser is cached, or when the configured version is newer than
     * the recorded one and direct update is allowed. A newer version with update_directly 0 asks
     * the host to kill the process and returns null. For example, with v2 cached and v3
     * configured, the caller keeps returning v2.
     */
    private AbstractParser getParser(Context ctx, ParserEntity holder) {
        if (holder != null) {
            AbstractParser parser = mParserList.get(holder.tagName);
            boolean update = false;
            if (parser == null) {
                update = true;
            } else {
                Integer oldVersion = mVersionList.get(holder.tagName);
                if (oldVersion == null || holder.version > oldVersion) {
                    if (!holder.updateDirectly) {
                        notifyKillProcess();
                        Log.i(TAG,"can not update parser "+holder.pluginFileName+" directly .");
                    }else{
                        update = true;
                    }
                }
            }

            try {
                // Every listed file must pass its check before the jar is opened. Exceptions from
                // class loading or construction clear the configuration through onPluginLoadError;
                // a missing jar only logs and yields null.
                if (update && checkParserHolderValid(ctx, holder)) {
                    parser = createParser(ctx, holder.pluginFileName, holder.className, holder.useDefaultLib);
                    return parser;
                } else {
                    Log.i(TAG, "need update : " + update + "  tag name : " + holder.tagName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                onPluginLoadError(ctx,holder.tagName);
            }
        }
        return null;
    }

    private void deleteFile(File file) {
        try {
            if (file != null && file.exists()) {
                logcat("delete file : " + file.getAbsolutePath());
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a "need_kill_process" message, used when a newer plugin cannot replace a loaded one in
     * place.
     */
    private void notifyKillProcess() {
        try {
            if (mCallback != null) {
                Map<String, Object> msg = new HashMap<String, Object>();
                msg.put("message_type", "need_kill_process");
                msg.put("kill_process", "true");
                Log.i(TAG,"message notify kill process $$$$$$");
                mCallback.messageEvent(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The jar is loaded only after the copy check reports it present and matching its raw
     * resource; a null entry fails that check and gives null.
     */
    private AbstractParser createDefaultParser(Context context, LocalParserEntity localEntity) {
        AbstractParser parser = null;

        if (checkAndCopyDefaultParserFile(context, localEntity)) {
            parser = createDefaultParser(context, localEntity.pluginFileName, localEntity.className);
        } else {
            Log.i(TAG, "default parser not exists tag : " + localEntity);
        }
        return parser;
    }

    /**
     * The asset is parsed only while the map is empty, so later lookups are plain map reads.
     */
    private LocalParserEntity getDefaultParserEntity(Context context, String tag) {
        if (mDefaultParserHolderList.isEmpty()) {
            readDefaultParserEntitiesFromFile(context);
        }
        return mDefaultParserHolderList.get(tag);
    }

    /**
     * Returns false when no raw resource has the entry's resource name. An existing copy whose MD5
     * equals the resource's is kept and reported true. A differing copy is deleted with its ".dex"
     * file and then copied again, and the result of that copy becomes the return value.
     */
    private boolean checkAndCopyDefaultParserFile(Context context, LocalParserEntity holder) {
        boolean rs = false;
        if (context != null && holder != null) {
            try {
                int id = context.getResources().getIdentifier(holder.resName, "raw", context.getPackageName());
                if (id != 0) {
                    File dest = new File(context.getDir("parsers", Context.MODE_PRIVATE), holder.pluginFileName);
                    if (dest.exists()) {
                        String md5 = MD5Tool.getMD5StringOfFile(dest);
                        String oldFileMD5 = MD5Tool.getMD5StringOfInputStream(context.getResources().openRawResource(id));
                        if (!TextUtils.isEmpty(md5)) {
                            if (md5.equalsIgnoreCase(oldFileMD5)) {
                                return true;
                            } else {
                                // Removing the matching ".dex" file in the odex directory keeps
                                // optimized output of the replaced jar from being reused.
                                deleteFile(dest);
                                // delete odex
                                deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), holder.pluginFileName
                                        .replace(".jar", ".dex")));
                            }
                        }
                    }
                    if (!dest.exists()) {
                        // delete odex
                        deleteFile(new File(context.getDir("odex", Context.MODE_PRIVATE), holder.pluginFileName.replace(
                                ".jar", ".dex")));
                        // copy closes both streams itself, whether it succeeds or fails.
                        rs = copy(context.getResources().openRawResource(id), new FileOutputStream(dest));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Loads the bundled jar from the "parsers" directory, writing optimized output to "odex",
     * taking native libraries from the app's lib directory and using the app's class loader as
     * parent. The class needs a public constructor taking a Context; any Throwable gives null.
     */
    private AbstractParser createDefaultParser(Context ctx, String pluginFileName, String className) {
        AbstractParser parser = null;
        File plugin = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), pluginFileName);
        if (plugin != null && plugin.exists()) {
            try {
                DexClassLoader dex = new DexClassLoader(plugin.getAbsolutePath(),
                        ctx.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(), ctx.getFilesDir().getParent()
                                + "/" + "lib", ctx.getClassLoader());
                @SuppressWarnings("unchecked")
                Class<AbstractParser> parserClass = (Class<AbstractParser>) dex.loadClass(className);
                Constructor<AbstractParser> constructor = parserClass.getConstructor(Context.class);
                parser = constructor.newInstance(ctx);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return parser;
    }

    /**
     * Same loading as for bundled jars, but the native library path is the app's lib directory
     * only when useDefaultLib is set, and the "parsers" directory otherwise. Errors propagate to
     * the caller instead of being caught.
     */
    @SuppressWarnings("unchecked")
    private AbstractParser createParser(Context ctx, String pluginFileName, String className, boolean localLibFile)
            throws Exception {
        AbstractParser parser = null;
        if(ctx==null || TextUtils.isEmpty(pluginFileName) || TextUtils.isEmpty(className))
            return null;
        File plugin = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), pluginFileName);
        if (plugin.exists()) {
            String libPath = null;
            if(localLibFile){
                libPath = ctx.getFilesDir().getParent()+ "/"  + "lib";
            }else{
                libPath = plugin.getParent();
            }
            DexClassLoader dex = new DexClassLoader(plugin.getAbsolutePath(),
                    ctx.getDir("odex", Context.MODE_PRIVATE).getAbsolutePath(),libPath
                           , ctx.getClassLoader());
            Class<AbstractParser> parserClass = (Class<AbstractParser>) dex.loadClass(className);
            Constructor<AbstractParser> constructor = parserClass.getConstructor(Context.class);
            parser = constructor.newInstance(ctx);
        } else {
            Log.e(TAG, "create parser error, plugin file " + pluginFileName + " not exists");
        }

        return parser;
    }

    /**
     * Stops at the first file that fails, and is true only when every file passes.
     * ParserEntity.isValid guarantees the list is non-empty.
     */
    private boolean checkParserHolderValid(Context ctx, ParserEntity holder) {
        boolean rs = false;
        if (ctx != null && holder != null) {
            rs = true;
            for (ParserFileEntity e : holder.fileList) {
                if (!checkParserEntityValid(ctx, e)) {
                    rs = false;
                    break;
                } else {
                    rs = true;
                }
            }
        }
        return rs;
    }

    /**
     * Sources are tried in order: the file already in "parsers" with a matching MD5, then
     * "<name>.back" renamed into place, then external and internal download directories. Once a
     * ".back" file matches, the rename result is returned and the download directories are not
     * searched.
     */
    private boolean checkParserEntityValid(Context ctx, ParserFileEntity e) {
        boolean rs = false;
        if (e != null) {
            try {
                File file = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), e.fileName);
                if (md5Match(file, e.md5)) {
                    Log.i(TAG, e.fileName + " exists");
                    return true;
                } else {
                    // delete file and it's odex file
                    deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE),
                            e.fileName.replace(".jar", ".dex")));
                    // The mismatched file is removed before any replacement is written under the
                    // same name.
                    file.delete();

                    File bfile = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), e.fileName + ".back");
                    if (md5Match(bfile, e.md5)) {
                        Log.i(TAG, e.fileName + ".back exists");
                        // delete file odex file
                        deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE), e.fileName.replace(".jar", ".dex")));
                        return bfile.renameTo(file);
                    }
                }

                // Both download locations store files as "<md5>/<fileName>", so the expected MD5
                // also selects the folder.
                if (existsInSdcard(ctx, e.fileName, e.md5) || existsInData(ctx, e.fileName, e.md5)) {
                    return true;
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
        return rs;
    }

    /**
     * Checks the app's private "http" directory, then "bt". A source is used only when its MD5
     * matches and the copy into "parsers" succeeds, and the old ".dex" is dropped so the new jar
     * gets optimized again.
     */
    private boolean existsInData(Context ctx, String fileName, String md5) {
        try {
            String httpPath = ctx.getDir("http", Context.MODE_PRIVATE).getAbsolutePath() + "/" + md5 + "/" + fileName;
            File dest = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), fileName);
            if (md5Match(httpPath, md5) && copy(httpPath, dest.getAbsolutePath())) {
                Log.i(TAG, "exists in data http dir file name : " + fileName);
                deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
            String btPath = ctx.getDir("bt", Context.MODE_PRIVATE).getAbsolutePath() + "/" + md5 + "/" + fileName;
            if (md5Match(btPath, md5) && copy(btPath, dest.getAbsolutePath())) {
                Log.i(TAG, "exists in data bit dir file name : " + fileName);
                deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same search under the external files directory. If that directory is null, the resulting
     * exception is caught and the method returns false.
     */
    private boolean existsInSdcard(Context ctx, String fileName, String md5) {
        try {
            String httpPath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/http/" + md5 + "/" + fileName;
            File dest = new File(ctx.getDir("parsers", Context.MODE_PRIVATE), fileName);
            if (md5Match(httpPath, md5) && copy(httpPath, dest.getAbsolutePath())) {
                Log.i(TAG, "exists in sdcard http dir file name : " + fileName);
                deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }

            String btPath = ctx.getExternalFilesDir(null).getAbsolutePath() + "/bt/" + md5 + "/" + fileName;
            if (md5Match(btPath, md5) && copy(btPath, dest.getAbsolutePath())) {
                Log.i(TAG, "exists in sdcard bt dir file name : " + fileName);
                deleteFile(new File(ctx.getDir("odex", Context.MODE_PRIVATE), fileName.replace(".jar", ".dex")));
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A source path ending in "gz" is decompressed while copying, matching md5Match, so the
     * configured MD5 describes the uncompressed jar. Returns false when the source does not exist.
     */
    private static boolean copy(String src, String dest) {
        boolean rs = false;
        if (!TextUtils.isEmpty(src) && !TextUtils.isEmpty(dest)) {
            try {
                File f = new File(src);
                if (f.exists()) {
                    OutputStream out = new FileOutputStream(dest);
                    InputStream in = null;
                    if (src != null && src.endsWith("gz")) {
                        in = new GZIPInputStream(new FileInputStream(src));
                    } else {
                        in = new FileInputStream(src);
                    }
                    rs = copy(in, out);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return rs;
    }

    /**
     * With a null stream it closes the other one and returns true. Otherwise it copies in 4 KB
     * chunks until read returns no more bytes, and closes both streams in every case.
     */
    public static boolean copy(InputStream in, OutputStream out) {
        if (in == null || out == null) {
            closeIO(out);
            closeIO(in);
            return true;
        }

        try {
            byte[] buffer = new byte[4 * 1024];
            int len = -1;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeIO(out);
            closeIO(in);
        }
    }

    /**
     * Gives false for a missing file, an empty expected MD5, an MD5 that cannot be computed, or
     * any error. The comparison ignores case, and ".gz" files are hashed after decompression.
     */
    private boolean md5Match(File file, String md5) {
        boolean rs = false;
        try {
            if (file != null && file.exists() && !TextUtils.isEmpty(md5)) {
                String md5String = null;
                if (!file.getAbsolutePath().endsWith("gz")) {
                    md5String = MD5Tool.getMD5StringOfFile(file);
                } else {
                    md5String = MD5Tool.getMD5StringOfInputStream(new GZIPInputStream(new FileInputStream(file)));
                }
                if (!TextUtils.isEmpty(md5String)) {
                    rs = md5String.equalsIgnoreCase(md5);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rs;
    }

    private boolean md5Match(String path, String md5) {
        boolean rs = false;
        try {
            if (!TextUtils.isEmpty(path)) {
                rs = md5Match(new File(path), md5);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rs;
    }

    /**
     * The asset must hold a JSON array of entries. Entries that fail parsing are skipped, and a
     * later entry with the same tag overwrites an earlier one. getStringFromInputStream closes the
     * stream.
     */
    private void readDefaultParserEntitiesFromFile(Context ctx) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open("plugin_list.json", AssetManager.ACCESS_STREAMING);
            String json = getStringFromInputStream(in);
            logcat(json);
            if (!TextUtils.isEmpty(json)) {
                JSONArray ja = new JSONArray(json);
                for (int i = 0; i < ja.length(); i++) {
                    LocalParserEntity ph = LocalParserEntity.getLocalParserEntityFromJSONObject(ja.optJSONObject(i));
                    if (ph != null && ph.isValid()) {
                        mDefaultParserHolderList.put(ph.tagName, ph);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without separators, which keeps JSON intact. available() only sizes the
     * buffer, and an empty string is returned on error.
     */
    private String getStringFromInputStream(InputStream in) {
        BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder(in.available());
            String line = null;
            br = new BufferedReader(new InputStreamReader(in));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(in);
            closeIO(br);
        }
        return "";
    }

    /**
     * Close failures are printed and never rethrown, so cleanup cannot hide the caller's result.
     */
    private static final void closeIO(Closeable io) {
        try {
            if (io != null)
                io.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
