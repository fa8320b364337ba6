/*
 * Routes JSON commands to parser plugins chosen by one segment of the request URL. executeTask
 * reads "command": "parse_tv" stops the loader's parsers and then lets the chosen plugin resolve
 * the URL, or falls back to a default play result; "release" frees the loader; any other command
 * goes straight to the chosen plugin. Plugins come from one PluginLoader, and each plugin fetched
 * gets the bridge callback stored here, so setBridgeCallback should be called before tasks that
 * need it.
 */
package com.alvilin.plugincenter.parsers.plugins;

import android.content.Context;
import android.text.TextUtils;

import com.alvilin.plugincenter.parsers.AbstractParser;
import com.alvilin.plugincenter.parsers.loader.PluginLoader;

import org.json.JSONObject;

public class CarouselRootParser extends AbstractParser {
    private static final int MIN_PARAMS_LENGTH = 4;// url按"/"拆分后至少包含4段
    private static final int PARSER_TAG_POSITION = 2;// parser标识位于拆分后的第三段

    private static final String TAG = "CarouselRootParser";
    /**
     * Passed to every plugin returned by getParser; it stays null until setBridgeCallback runs.
     */
    protected BridgeCallback mBridgeCallback;

    private PluginLoader mLoader;
    private Context mContext;

    public CarouselRootParser(Context context) {
        super(context);
        mContext = context.getApplicationContext();
        mLoader = new PluginLoader();
    }

    @Override
    public JSONObject executeTask(JSONObject params) {
        try {
            if (null != params) {
                String command = params.optString("command");
                if ("parse_tv".equals(command)) {
                    return parseTv(params);
                } else if ("release".equals(command)) {
                    release();
                } else {
                    return executeTaskByChildParser(params);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setBridgeCallback(BridgeCallback callback) {
        mBridgeCallback = callback;
        mLoader.setBridgeCallback(callback);
    }

    public void release() {
        mLoader.release();
    }

    private JSONObject parseTv(JSONObject params) {
        String url = "";
        JSONObject object;
        try {
            url = params.optString("url");
            // Runs before the lookup; a failure in stop is logged and does not block parsing.
            stopParsers();
            AbstractParser parser = getParser(url);
            // 不能找到parser,执行默认策略
            if (null != parser) {
                // Changes the caller's params object: the URL is copied into "playUrl" before the
                // plugin sees it.
                params.put("playUrl", url);
                object = parser.executeTask(params);
            } else {
                object = getDefaultOrFailedPlayUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            object = getDefaultOrFailedPlayUrl(url);
        }
        return object;
    }

    private JSONObject getDefaultOrFailedPlayUrl(String url) {
        JSONObject result = new JSONObject();
        try {
            if (TextUtils.isEmpty(url) || url.contains("carousel")) {
                result.put("playUrl", "error");//找不到parser,播放默认失败链接
            } else {
                result.put("playUrl", url);//直接播放url
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private JSONObject executeTaskByChildParser(JSONObject params) {
        try {
            String url = params.optString("url");
            AbstractParser parser = getParser(url);
            if (null != parser) {
                return parser.executeTask(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private AbstractParser getParser(String url) {
        AbstractParser parser = null;
        if (!TextUtils.isEmpty(url)) {
            String[] segments = url.split("/");
            if (segments.length >= MIN_PARAMS_LENGTH) {
                parser = mLoader.getParser(mContext, segments[PARSER_TAG_POSITION]);
            }
            if (null != parser) {
                parser.setBridgeCallback(mBridgeCallback);
            }
        }
        return parser;
    }

    private void stopParsers() {
        try {
            mLoader.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
