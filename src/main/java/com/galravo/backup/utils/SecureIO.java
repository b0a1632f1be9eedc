package com.galravo.backup.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stream reads and writes bounded in time. Each call runs on a worker thread and the caller waits
 * at most the timeout given to the constructor. When it runs out, the stream is closed, which
 * releases the stalled call, and SecureIOTimeoutException is thrown. A timeout of 0 or less waits
 * without bound. The bytes pass unchanged.
 */
public class SecureIO {
    private static final ExecutorService sWorkers = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SecureIO");
            t.setDaemon(true);
            return t;
        }
    });

    private final int mTimeout;

    public SecureIO(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Same as InputStream.read: the count of bytes read, or -1 at the end of the stream.
     */
    public int read(final InputStream is, final byte[] buffer, final int offset, final int length) throws IOException {
        return bounded(is, new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                return is.read(buffer, offset, length);
            }
        });
    }

    public void write(final OutputStream os, final byte[] buffer, final int offset, final int length) throws IOException {
        bounded(os, new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                os.write(buffer, offset, length);
                return length;
            }
        });
    }

    public void write(OutputStream os, byte[] buffer) throws IOException {
        write(os, buffer, 0, buffer.length);
    }

    private int bounded(Closeable stream, Callable<Integer> io) throws IOException {
        if (mTimeout <= 0) {
            try {
                return io.call();
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        Future<Integer> future = sWorkers.submit(io);
        try {
            return future.get(mTimeout, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            future.cancel(true);
            try {
                stream.close();
            } catch (IOException ignored) {
            }
            throw new SecureIOTimeoutException("I/O did not finish within " + mTimeout + " ms");
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("I/O interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException(cause);
        }
    }
}
