package com.alvilin.plugincenter.parsers.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's dex loading: the JVM runs no dex, so under Robolectric a
 * {@link BaseDexClassLoader} (and so a {@code DexClassLoader}) loads the class files of the jars at
 * its dex path instead, asking its parent first.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    private ClassLoader mJarLoader;

    /**
     * Ignores librarySearchPath and the shared library loaders, which the real constructor uses.
     */
    @Implementation
    protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
            ClassLoader[] sharedLibraryLoaders, ClassLoader[] sharedLibraryLoadersAfter, boolean isTrusted) {
        String[] paths = dexPath.split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        try {
            for (int i = 0; i < paths.length; i++) {
                urls[i] = new File(paths[i]).toURI().toURL();
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(dexPath, e);
        }
        mJarLoader = new URLClassLoader(urls, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return mJarLoader.loadClass(name);
    }
}
