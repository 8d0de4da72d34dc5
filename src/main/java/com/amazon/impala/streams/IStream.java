package com.amazon.impala.streams;

import java.io.Closeable;
import java.io.IOException;

/**
 * This is a base interface for streams.
 */
public interface IStream {
    @Deprecated
    int MAX_FETCH_SIZE = 4000;
    int NO_MORE_DATA = -1;

    class Util {
        /**
         * Convert an instance of Closeable to an IStream.
         * This is a convenience function.
         * @param closeable Closeable to convert
         * @return converted object as an IStream instance
         */
        public static IStream wrapCloseable(final Closeable closeable) {
            return new IStream() {
                @Override
                public void close() throws IOException {
                    closeable.close();
                }
            };
        }
    }

    /**
    * Close stream
    */
    void close() throws IOException;
}
