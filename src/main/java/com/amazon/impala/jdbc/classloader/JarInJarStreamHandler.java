package com.amazon.impala.jdbc.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/*
 * A simple self-contained implementation of a URL protocol used for loading jar-in-jar resources.
 *
 * Note that we only expect this implementation to be used for jar-in-jar resources.
 */
public class JarInJarStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return new JarInJarConnection(u);
    }
}
