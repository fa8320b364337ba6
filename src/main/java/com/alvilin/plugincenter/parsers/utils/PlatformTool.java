/*
 * Detects whether the device CPU is x86 or ARM and caches each answer in a static Boolean, where
 * null means not yet known. isX86Platform reads the first line of getprop output for
 * ro.product.cpu.abi; isArmPlatform answers false on x86 and otherwise looks for "vfpv3" in
 * /proc/cpuinfo.
 */
package com.alvilin.plugincenter.parsers.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * 工具类提供判断cpu是x86还是arm的访问方法
 *
 */
public class PlatformTool {
    private static Boolean sX86Platform = null; //标识是否是x86平台
    private static Boolean sArmPlatform = null;

    public static boolean isArmPlatform() {
        if (null != sArmPlatform) {
            return sArmPlatform;
        }
        // ARM detection depends on the x86 check, so it starts the getprop call if that answer is
        // not cached yet.
        if (isX86Platform()) {
            sArmPlatform = false;
        } else {
            // A non-x86 CPU without "vfpv3" in cpuinfo is reported as not ARM, and that false is
            // cached too.
            sArmPlatform = isPlatformContainFeature("vfpv3");
        }
        return sArmPlatform;
    }

    /**
     * 是否是x86架构平台
     *
     * @return true：是x86平台 false：不是x86平台
     */
    public static boolean isX86Platform() {
        if (sX86Platform != null) return sX86Platform;
        Process process = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            inputStreamReader = new InputStreamReader(process.getInputStream());
            reader = new BufferedReader(inputStreamReader);
            String result = reader.readLine();
            // If getprop prints nothing, readLine returns null and the resulting
            // NullPointerException is caught, which leaves the cache unset, so the next call tries
            // again.
            if (result.contains("x86")) {
                sX86Platform = true;
            } else {
                sX86Platform = false;
            }
            return sX86Platform;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeIO(reader);
            closeIO(inputStreamReader);
            // The child process is destroyed on every path, after its readers are closed.
            if (process != null) {
                process.destroy();
            }
        }
        // 读取失败时未能确定平台，按非x86处理
        return Boolean.TRUE.equals(sX86Platform);
    }

    private static boolean isPlatformContainFeature(String feature) {
        try {
            File file = new File("/proc/cpuinfo");
            // A null feature makes getStringFromFile return the whole file, so the search covers
            // every line.
            String data = getStringFromFile(file, null);
            if (data != null && data.contains(feature))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String getStringFromFile(File file, String feature) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // With a non-empty feature only the first matching line is kept; otherwise all
                // lines are appended with no separator between them. An unreadable file yields
                // whatever was read so far, possibly "".
                if (!TextUtils.isEmpty(feature)) {
                    if (line.contains(feature)) {
                        sb.append(line);
                        break;
                    }
                } else {
                    sb.append(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(reader);
        }

        return sb.toString();
    }

    private static final void closeIO(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
