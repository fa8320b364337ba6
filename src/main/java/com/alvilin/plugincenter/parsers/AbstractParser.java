package com.alvilin.plugincenter.parsers;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base type of the root parser and of every child parser plug-in: a host drives it with JSON
 * commands and hears back through its {@link BridgeCallback}.
 */
public abstract class AbstractParser {
    /**
     * Null until setBridgeCallback runs, so subclasses check it before sending.
     */
    protected BridgeCallback mBridgeCallback;

    /**
     * The context is not kept here; a subclass that needs it holds its own.
     */
    public AbstractParser(Context context) {
    }

    public abstract JSONObject executeTask(JSONObject params);

    public void setBridgeCallback(BridgeCallback callback) {
        mBridgeCallback = callback;
    }

    public interface BridgeCallback {
        void messageEvent(Map<String, Object> msg);
    }
}
