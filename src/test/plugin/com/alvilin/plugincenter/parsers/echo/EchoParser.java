package com.alvilin.plugincenter.parsers.echo;

import android.content.Context;

import com.alvilin.plugincenter.parsers.AbstractParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Test data: a child parser plug-in, built into a jar of its own. It reports every command it gets
 * through its bridge callback, answers "parse_tv" with "parsed:" and the playUrl it was handed,
 * and any other command with that command; each answer names the instance that gave it.
 */
public class EchoParser extends AbstractParser {

    public EchoParser(Context context) {
        super(context);
    }

    @Override
    public JSONObject executeTask(JSONObject params) {
        try {
            String command = params.optString("command");
            // The host may set no callback; the parser then just answers.
            if (mBridgeCallback != null) {
                Map<String, Object> msg = new HashMap<String, Object>();
                msg.put("message_type", "echo_command");
                msg.put("command", command);
                mBridgeCallback.messageEvent(msg);
            }
            JSONObject answer = new JSONObject();
            // Tests compare this to tell a reloaded instance from a reused one.
            answer.put("instance", System.identityHashCode(this));
            if ("parse_tv".equals(command)) {
                // This reads "playUrl", not "url", so the root parser must hand the url on under
                // that key.
                answer.put("playUrl", "parsed:" + params.optString("playUrl"));
            } else {
                answer.put("echo", command);
            }
            return answer;
        } catch (Exception e) {
            return null;
        }
    }
}
