/*
 * One file of a plugin: its name, expected MD5 and CPU filter. It is valid only when the name and
 * MD5 are set and the filter matches this device.
 */
package com.alvilin.plugincenter.parsers.loader;

import android.text.TextUtils;

import com.alvilin.plugincenter.parsers.utils.PlatformTool;

public class ParserFileEntity {
    String fileName;
    String md5;
    String cpu;

    boolean isValid() {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(md5) || !isCpuSupport()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String toString() {
        return "[" + fileName + "  " + md5 + "  " + cpu + "]";
    }

    /**
     * An empty value or "all" matches any device. Otherwise the value is split on colons and
     * matches if any part is "arm" on an ARM platform or "x86" on an x86 one, ignoring case. For
     * example, "arm:x86" passes on an ARM device, while "mips" never passes.
     */
    private boolean isCpuSupport() {
        boolean rs = false;
        if (TextUtils.isEmpty(cpu)) {
            rs = true;
        } else if ("all".equalsIgnoreCase(cpu)) {
            rs = true;
        } else {
            String[] list = cpu.split(":");
            for (String k : list) {
                if ("arm".equalsIgnoreCase(k) && PlatformTool.isArmPlatform()) {
                    rs = true;
                } else if ("x86".equalsIgnoreCase(k) && PlatformTool.isX86Platform()) {
                    rs = true;
                }
            }
        }
        return rs;
    }
}
