package com.amazon.impala.jdbc.classloader;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.List;

public class JarInJarClassLoader extends URLClassLoader {

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> foundClass = findLoadedClass(name);
        if (null == foundClass) {
            try {
                foundClass = findClass(name);
            } catch (ClassNotFoundException e) {
                ClassLoader parent = getParent();
                if (null == parent) {
                    // Try the system class loader
                    foundClass = getSystemClassLoader().loadClass(name);
                } else {
                    foundClass = parent.loadClass(name);
                }
            }
        }
        return foundClass;
    }

    static {
        try {
            // We need to register a stream handler factory to handle jar-in-jar resources. However,
            // a stream handler factory may already have been set on the URL class, and it can only
            // be set once through the public API.
            //
            // So, try to retrieve the previous stream handler factory (if there was one) during the
            // initialization of the static block, and then try to set a new stream handler factory.
            Field field = URL.class.getDeclaredField("factory");
            field.setAccessible(true);

            final Object factory = field.get(null);
            // If the stream handler factory has not been set, then it will be null.
            if (factory instanceof URLStreamHandlerFactory) {
                URLStreamHandlerFactory m_previousFactory = (URLStreamHandlerFactory) factory;

                // This is reflecting URL#factory
                field.set(null, new JarInJarStreamHandlerFactory(m_previousFactory));
            } else if (factory == null) {
                URL.setURLStreamHandlerFactory(new JarInJarStreamHandlerFactory());
            }
            // If the stream handler is not a URLStreamHandlerFactory, we will be unable to set a
            // new stream handler factory.
        } catch (final NoSuchFieldException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (final SecurityException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (final IllegalArgumentException e) {
            System.err.println(e.getLocalizedMessage());
        } catch (final IllegalAccessException e) {
            System.err.println(e.getLocalizedMessage());
        }
    }

    /**
     * @param urls List of jar-in-jar resource paths to load classes from.
     */
    public JarInJarClassLoader(List<String> urls) {

        super(new URL[0], JarInJarClassLoader.class.getClassLoader());
        try {
            for (String urlString : urls) {
                addURL(new URL("sbprotocol" + ":/" + urlString));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

}
