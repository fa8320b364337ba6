package com.alvilin.plugincenter.parsers;

import com.alvilin.plugincenter.parsers.plugins.CarouselRootParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the host's part and no more, under Robolectric as the host. Not a test, and left out
 * of the normal run; the README gives its command:
 * {@code mvn -q test -Dtest=CarouselExample -Durl=tv/live/bundled/42 [-Dcommand=parse_tv]}.
 */
@RunWith(RobolectricTestRunner.class)
public class CarouselExample {

    @Test
    public void run() throws Exception {
        CarouselRootParser root = new CarouselRootParser(RuntimeEnvironment.getApplication().getApplicationContext());
        root.setBridgeCallback(msg -> System.out.println("bridge message: " + msg));
        // Without -Durl the url is empty, and the root parser then answers parse_tv with playUrl
        // "error".
        JSONObject params = new JSONObject().put("command", System.getProperty("command", "parse_tv"))
                .put("url", System.getProperty("url", ""));
        System.out.println("answer: " + root.executeTask(params));
        // The answer to release is not printed; the tests show it is null.
        root.executeTask(new JSONObject().put("command", "release"));
    }
}
