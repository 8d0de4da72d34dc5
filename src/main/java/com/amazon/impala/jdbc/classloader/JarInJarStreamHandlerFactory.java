package com.amazon.impala.jdbc.classloader;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/*
 * A URLStreamHandlerFactory which adds support for a sbprotocol protocol used to access jar-in-jar
 * resources.
 */
public class JarInJarStreamHandlerFactory implements URLStreamHandlerFactory {

    // The previous stream handler factory. Note that we may have a null previous stream handler
    // factory.
    private final URLStreamHandlerFactory m_delegate;

    public JarInJarStreamHandlerFactory() {
        this(null);
    }

    public JarInJarStreamHandlerFactory(final URLStreamHandlerFactory previousFactory) {
        m_delegate = previousFactory;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(final String protocol) {
        // If the protocol is sbprotocol, then create a simple stream handler to load jar-in-jar
        // resources.
        if ("sbprotocol".equals(protocol)) {
            return new JarInJarStreamHandler();
        }
        // Otherwise, invoke the previous stream handler factory and return the URL stream handler.
        if (m_delegate != null) {
            return m_delegate.createURLStreamHandler(protocol);
        }
        return null;
    }
}
