/*
 * Runs CarouselRootParser under Robolectric with the echo plug-in jar named by the plugin.jar
 * system property, and records every bridge message in order. Each test writes the server's config
 * into the "plugin_info" shared preferences, places the jar somewhere, sends JSON commands and
 * then checks the answers, the copies in the app's "parsers" directory and the messages. In every
 * test the third "/" segment of the url names the plug-in tag, so "a/b/echo/c" selects "echo". A
 * fresh root and message list are made before each test.
 */
package com.alvilin.plugincenter.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.alvilin.plugincenter.parsers.plugins.CarouselRootParser;
import com.alvilin.plugincenter.parsers.utils.MD5Tool;
import com.alvilin.plugincenter.parsers.utils.PlatformTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives the root parser as a host does, with the echo plug-in built from src/test/plugin. */
@RunWith(RobolectricTestRunner.class)
public class CarouselRootParserTest {
    Context context;
    CarouselRootParser root;
    /**
     * Holds every map the root or a plug-in passes to the bridge callback, in the order they
     * arrive; commands() and the message assertions read it.
     */
    final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    byte[] jar;
    /**
     * Upper-case hex digest of the jar; config() lists it in file_list, and the tests compare
     * copies in "parsers" against it.
     */
    String md5;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        root = new CarouselRootParser(context);
        // The same callback must reach the loaded plug-in; the parse_tv test checks this through
        // the echo plug-in's own "echo_command" report.
        root.setBridgeCallback(messages::add);
        // plugin.jar must be set by the build, or setUp fails before any test runs.
        jar = Files.readAllBytes(Paths.get(System.getProperty("plugin.jar")));
        md5 = MD5Tool.getMD5StringOfFile(new File(System.getProperty("plugin.jar")));
    }

    /**
     * The answer may be null, as it is for commands that no plug-in takes.
     */
    JSONObject run(String command, String url) throws Exception {
        return root.executeTask(new JSONObject().put("command", command).put("url", url));
    }

    /** Stores the server's config of the echo plug-in under tag, as the host does. */
    void config(String tag, int version, int updateDirectly, String file, String cpu) throws Exception {
        // With update_directly 1, a higher version replaces an already loaded instance; with 0 it
        // does not, as the version test shows.
        JSONObject properties = new JSONObject().put("version", version).put("plugin_file_name", file)
                .put("class_name", "com.alvilin.plugincenter.parsers.echo.EchoParser")
                .put("update_directly", updateDirectly).put("use_default_lib", 0);
        // Only one file entry is written; its cpu value ("all", "", "arm", "x86" or "arm:x86")
        // decides whether this machine may load it.
        JSONArray files = new JSONArray().put(new JSONObject().put("name", file).put("md5", md5).put("cpu", cpu));
        String json = new JSONObject().put("name", tag).put("properties", properties).put("file_list", files).toString();
        // commit() writes synchronously, so the root's next command already sees this config.
        context.getSharedPreferences("plugin_info", Context.MODE_MULTI_PROCESS).edit().putString(tag, json).commit();
    }

    File put(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    File parsers(String file) {
        return new File(context.getDir("parsers", Context.MODE_PRIVATE), file);
    }

    /**
     * Lists the commands the echo plug-in received, in order, leaving out the root's own messages.
     */
    List<Object> commands() {
        List<Object> commands = new ArrayList<Object>();
        for (Map<String, Object> msg : messages) {
            if ("echo_command".equals(msg.get("message_type"))) {
                commands.add(msg.get("command"));
            }
        }
        return commands;
    }

    @Test
    public void parseTvWithoutParserFallsBackToTheUrlOrError() throws Exception {
        assertEquals("http://host/live/7.m3u8", run("parse_tv", "http://host/live/7.m3u8").getString("playUrl"));
        assertEquals("plugin_load_error", messages.get(0).get("message_type"));
        assertEquals("host", messages.get(0).get("plugin_tag"));
        // An empty url and a non-http url with no parser both give "error".
        assertEquals("error", run("parse_tv", "").getString("playUrl"));
        assertEquals("error", run("parse_tv", "http://host/carousel/7").getString("playUrl"));
    }

    @Test
    public void parseTvReturnsTheServerPluginsAnswerAndHandsItTheBridgeCallback() throws Exception {
        config("echo", 1, 1, "echo.jar", "all");
        put(new File(context.getDir("http", Context.MODE_PRIVATE), md5 + "/echo.jar"), jar);
        // The echo plug-in answers "parsed:" plus the playUrl it got, so this shows the url was
        // handed over and the plug-in's answer returned.
        assertEquals("parsed:a/b/echo/c", run("parse_tv", "a/b/echo/c").getString("playUrl"));
        assertEquals(md5, MD5Tool.getMD5StringOfFile(parsers("echo.jar")));
        assertEquals("parse_tv", commands().get(0));
    }

    /**
     * Seven places a jar can be found, tried once each: the parsers dir, a ".back" copy, http and
     * bt under the external files dir and under app-private dirs, and a gzip file.
     */
    @Test
    public void loaderFindsTheJarWhereItLooksAndChecksItsMd5() throws Exception {
        File sdcard = context.getExternalFilesDir(null);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(jar);
        }
        put(parsers("p0.jar"), jar);
        put(parsers("p1.jar.back"), jar);
        put(new File(sdcard, "http/" + md5 + "/p2.jar"), jar);
        put(new File(sdcard, "bt/" + md5 + "/p3.jar"), jar);
        put(new File(context.getDir("http", Context.MODE_PRIVATE), md5 + "/p4.jar"), jar);
        put(new File(context.getDir("bt", Context.MODE_PRIVATE), md5 + "/p5.jar"), jar);
        put(new File(sdcard, "http/" + md5 + "/p6.gz"), gz.toByteArray());
        String[] files = { "p0.jar", "p1.jar", "p2.jar", "p3.jar", "p4.jar", "p5.jar", "p6.gz" };
        for (int i = 0; i < files.length; i++) {
            config("p" + i, 1, 1, files[i], "");
            assertEquals(files[i], "parsed:a/b/p" + i + "/c", run("parse_tv", "a/b/p" + i + "/c").getString("playUrl"));
            // Each loaded jar ends up in "parsers" under the config's file name; for p6.gz that
            // copy is unzipped, so it has the jar's md5.
            assertEquals(files[i], md5, MD5Tool.getMD5StringOfFile(parsers(files[i])));
        }
        // The ".back" copy is moved to p1.jar rather than copied.
        assertFalse(parsers("p1.jar.back").exists());

        // other apps can write to the shared external storage: nothing is loaded from there
        put(new File(Environment.getExternalStorageDirectory(), "http/" + md5 + "/shared.jar"), jar);
        config("shared", 1, 1, "shared.jar", "");
        // With a config but nothing loadable, the url comes back unchanged instead of "error".
        assertEquals("a/b/shared/c", run("parse_tv", "a/b/shared/c").getString("playUrl"));

        put(parsers("bad.jar"), "not the plug-in".getBytes());
        config("bad", 1, 1, "bad.jar", "");
        assertEquals("a/b/bad/c", run("parse_tv", "a/b/bad/c").getString("playUrl"));
        // A file whose md5 does not match is deleted, not loaded.
        assertFalse(parsers("bad.jar").exists());
    }

    @Test
    public void otherCommandsGoToTheChildParserChosenByTheUrl() throws Exception {
        config("echo", 1, 1, "echo.jar", "all");
        put(parsers("echo.jar"), jar);
        assertEquals("info", run("info", "a/b/echo/c").getString("echo"));
        // An unknown tag, or a url with too few segments, gets a null answer.
        assertNull(run("info", "a/b/none/c"));
        assertNull(run("info", "a/b"));
    }

    @Test
    public void stopReachesLoadedPluginsBeforeParseTvAndReleaseMakesTheNextCallLoadAgain() throws Exception {
        config("echo", 1, 1, "echo.jar", "all");
        put(parsers("echo.jar"), jar);
        // "instance" is the echo object's identity hash, so equal values mean the same loaded
        // object.
        int first = run("parse_tv", "a/b/echo/c").getInt("instance");
        assertEquals(first, run("parse_tv", "a/b/echo/c").getInt("instance"));
        assertNull(run("release", ""));
        assertNotEquals(first, run("parse_tv", "a/b/echo/c").getInt("instance"));
        // The second parse_tv first sends "stop" to the already loaded plug-in, and release is
        // forwarded to it before it is dropped.
        assertEquals(List.of("parse_tv", "stop", "parse_tv", "release", "parse_tv"), commands());
    }

    @Test
    public void higherServerVersionLoadsAnewOnlyWhenItMayUpdateDirectly() throws Exception {
        config("echo", 1, 1, "echo.jar", "all");
        put(parsers("echo.jar"), jar);
        int first = run("parse_tv", "a/b/echo/c").getInt("instance");
        config("echo", 2, 1, "echo.jar", "all");
        int second = run("parse_tv", "a/b/echo/c").getInt("instance");
        assertNotEquals(first, second);
        // A direct update reloads quietly, with no request to kill the process.
        assertTrue(messages.stream().noneMatch(msg -> "need_kill_process".equals(msg.get("message_type"))));

        config("echo", 3, 0, "echo.jar", "all");
        assertEquals(second, run("parse_tv", "a/b/echo/c").getInt("instance"));
        // Version 3 may not update directly, so the old instance stays and a kill_process message
        // comes just before the echo plug-in's own report.
        assertEquals("true", messages.get(messages.size() - 2).get("kill_process"));
    }

    @Test
    public void bundledPluginIsCopiedFromTheRawResourceAndUsedUnlessTheServersIsNewer() throws Exception {
        // A stale copy of the bundled jar is overwritten from the raw resource, so its md5 then
        // matches.
        put(parsers("bundled.jar"), "an old copy".getBytes());
        assertEquals("parsed:a/b/bundled/c", run("parse_tv", "a/b/bundled/c").getString("playUrl"));
        assertEquals(md5, MD5Tool.getMD5StringOfFile(parsers("bundled.jar")));

        // plugin_list.json bundles version 5
        put(new File(context.getDir("http", Context.MODE_PRIVATE), md5 + "/server.jar"), jar);
        config("bundled", 4, 1, "server.jar", "all");
        // release() drops the loaded plug-in so the next parse_tv reads the new config.
        root.release();
        assertEquals("parsed:a/b/bundled/c", run("parse_tv", "a/b/bundled/c").getString("playUrl"));
        // Server version 4 is below the bundled 5, so server.jar is never copied; version 6 below
        // is above it and is copied.
        assertFalse(parsers("server.jar").exists());
        config("bundled", 6, 1, "server.jar", "all");
        root.release();
        assertEquals("parsed:a/b/bundled/c", run("parse_tv", "a/b/bundled/c").getString("playUrl"));
        assertTrue(parsers("server.jar").exists());
    }

    @Test
    public void fileListKeepsOnlyEntriesForThisMachinesCpu() throws Exception {
        put(parsers("echo.jar"), jar);
        String[] cpus = { "all", "", "arm", "x86", "arm:x86" };
        boolean[] loads = { true, true, PlatformTool.isArmPlatform(), PlatformTool.isX86Platform(),
                PlatformTool.isArmPlatform() || PlatformTool.isX86Platform() };
        for (int i = 0; i < cpus.length; i++) {
            config("cpu" + i, 1, 1, "echo.jar", cpus[i]);
            String url = "a/b/cpu" + i + "/c";
            // A cpu entry that does not fit this machine leaves nothing to load, so the url comes
            // back unchanged.
            assertEquals(cpus[i], loads[i] ? "parsed:" + url : url, run("parse_tv", url).getString("playUrl"));
        }
    }
}
