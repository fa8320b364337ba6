/*
 * Checks MD5Tool and PlatformTool directly on the host JVM, without Robolectric.
 */
package com.alvilin.plugincenter.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alvilin.plugincenter.parsers.utils.MD5Tool;
import com.alvilin.plugincenter.parsers.utils.PlatformTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void md5ToolGivesUpperCaseHexOfAFileOrAStreamAndNullForAMissingFile() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), "abc".getBytes());
        // The file and the stream of the same bytes must give the same 32-digit upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", MD5Tool.getMD5StringOfFile(file));
        assertEquals("900150983CD24FB0D6963F7D28E17F72",
                MD5Tool.getMD5StringOfInputStream(new ByteArrayInputStream("abc".getBytes())));
        // A missing file gives null rather than an exception.
        assertNull(MD5Tool.getMD5StringOfFile(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void platformToolTellsX86FromGetpropAndArmFromVfpv3InCpuinfo() throws Exception {
        String arch = System.getProperty("os.arch");
        // The expected x86 answer is taken from os.arch: any value containing "86", or "amd64".
        boolean x86 = arch.contains("86") || arch.equals("amd64");
        assertEquals(x86, PlatformTool.isX86Platform());
        // This reads /proc/cpuinfo, so the test needs a Linux host; ARM is expected only when the
        // machine is not x86 and cpuinfo mentions vfpv3.
        boolean vfpv3 = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).contains("vfpv3");
        assertEquals(!x86 && vfpv3, PlatformTool.isArmPlatform());
    }
}
