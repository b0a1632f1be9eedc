/*
 * Base for one HTTP request/response exchange, run either on a new thread or inline on the caller.
 * run hands the transaction to HttpUrlConnectionWrapper as its ConnectionListener, then reports
 * start, end, abort or error to an IConnection listener. Those reports are always delivered on the
 * thread that built the transaction; reports raised on other threads go through a Handler and
 * handleMessage. After the exchange, getRawResponceString decodes the buffered reply and sets
 * serverResponce from a status tag it finds in the text. The abort flag is volatile because
 * abort() is called from another thread while run is working.
 */
package com.galravo.backup.Protocol;

import android.os.Handler;
import android.os.Message;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.AppProperties;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public abstract class AbstractTransaction implements Runnable,
        HttpUrlConnectionWrapper.ConnectionListener, Handler.Callback,
        AbortableTransaction {
    /**
     * These values travel as Message.what through the handler and are read back in
     * fireConnectionStateChanged, so they must stay distinct.
     */
    private static final int CONNECTION_START = 0, CONNECTION_END = 1,
            CONNECTION_ERROR = 3, CONNECTION_ABORTED = 4;

    /**
     * No-op listener put in by connect when none was given, so the fire methods can call
     * iConnection without a null check.
     */
    private static final IConnection DEFAULT_ICONNECTION = new IConnection() {

        @Override
        public void onConnectionError(AbstractTransaction transaction,
                                      Exception e) {
        }

        @Override
        public void onConnectionEnd(AbstractTransaction transaction) {
        }

        @Override
        public void onConnectionAborted(AbstractTransaction transaction) {
        }

        @Override
        public void onConnectionStart(AbstractTransaction transaction) {
        }
    };

    public interface IConnection<T extends AbstractTransaction> {
        void onConnectionError(T transaction, Exception e);

        void onConnectionEnd(T transaction);

        void onConnectionAborted(T transaction);

        void onConnectionStart(T transaction);
    }

    public enum ServerResponse {
        UNAVAILABLE("NDEF"),

        VALID_RESPONCE("#WL_VALID_RESPONSE#"),

        INVALID_RESPONCE("#WL_INVALID_RESPONSE#"),

        RESTART("#WL_RESTART#"),

        BUSY("#WL_BUSY#");

        public final String tag;

        private ServerResponse(String tag) {
            this.tag = tag;
        }
    }

    protected Handler handler;
    private volatile boolean abortConnection = false;
    private volatile boolean stopByException = false;
    /**
     * Stays -1 until the first state is fired.
     */
    private int connectionLastState = -1;
    private Exception currentException = null;
    public ServerResponse serverResponce = ServerResponse.UNAVAILABLE;
    protected String connectionError = "Connection failure";
    protected String postProcessingError = "Post processing failure";

    protected IConnection iConnection;

    private Thread callingThread = null;

    private String rawResponceString = null;

    protected String page;
    protected String responceString = null;

    protected HttpUrlConnectionWrapper conMan;

    protected AbstractTransaction(String page, IConnection iConnection) {
        this(  page, iConnection, 2, true );
    }
    /**
     * The thread that runs the constructor is the one that later receives all listener calls.
     */
    protected AbstractTransaction(String page, IConnection iConnection,
                                  int maxAttemtNumber, boolean useKeepAlive ) {
        this.conMan = new HttpUrlConnectionWrapper(maxAttemtNumber,useKeepAlive);
        this.iConnection = iConnection;
        this.page = page;
        this.callingThread = Thread.currentThread();
    }

    @Override
    public void prepareConnection(HttpUrlConnectionWrapper conMan) {
        // Clears the cached reply so getRawResponceString decodes the new connection's buffer
        // rather than returning text from an earlier one.
        rawResponceString = null;
        conMan.mPage = page;
    }
    @Override
    public boolean isToProcessRawStream() {
        return false;
    }
    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conMan) {
        // The login header is sent only when GProp.loginVersion has been set.
        if (GProp.loginVersion != null)
            conMan.setRequestProperty("X-VAYO-LOGIN", GProp.loginVersion);
    }

    @Override
    public void postProcessingRawStream(HttpUrlConnectionWrapper conMan,
                                        InputStream inputStream) throws Exception {
    }

    /**
     * On the creating thread the matching listener method runs at once and true is returned. On
     * any other thread the state is posted as a message and false is returned; handleMessage later
     * calls this method again on the creating thread. connectionLastState is recorded in both
     * cases.
     */
    public boolean fireConnectionStateChanged(int state) {
        try {
            if (callingThread == Thread.currentThread()) {
                switch (state) {
                    case CONNECTION_START:
                        iConnection.onConnectionStart(this);
                        return true;
                    case CONNECTION_END:
                        iConnection.onConnectionEnd(this);
                        return true;
                    case CONNECTION_ERROR:
                        iConnection.onConnectionError(this, currentException);
                        return true;
                    case CONNECTION_ABORTED:
                        iConnection.onConnectionAborted(this);
                        return true;
                    default:
                        break;
                }
            } else {
                // deliver the state change on the thread that created the transaction
                handler.obtainMessage(state, this).sendToTarget();
                return false;
            }
        } finally {
            connectionLastState = state;
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        fireConnectionStateChanged(msg.what);
        return false;
    }

    @Override
    public void run() {
        fireConnectionStateChanged(CONNECTION_START);
        // Flags are reset before the exchange so a reused transaction does not carry over a stop
        // from its previous run.
        abortConnection = false;
        stopByException = false;
        try {
            conMan.doConnection(this);
            // abort() may have been called while doConnection was running, so a normal return is
            // reported as an abort rather than an end.
            if (abortConnection) // notify application layer about aborting connection
                fireConnectionStateChanged(CONNECTION_ABORTED);
            else
                fireConnectionStateChanged(CONNECTION_END);
        } catch (Exception e) {
            // Stored before firing so onConnectionError, possibly on another thread, reads this
            // exception through currentException.
            currentException = e;
            if (e instanceof SocketTimeoutException)
                BackupLog.log(Level.SEVERE, "Socket reading timeout exception",
                        e);
            else
                BackupLog.log(
                        Level.SEVERE,
                        "Connectivity Error, responceString: ["
                                + responceString + "]", e);
            fireConnectionStateChanged(CONNECTION_ERROR);
            stopByException = true;
        } finally {
            // Clears the wrapper's abort state whatever the outcome, so a later run can start.
            if (conMan != null)
                conMan.resetAbort();
        }
    }

    /**
     * True once abort() was called or run caught an exception.
     */
    public boolean isToStopConnectivity() {
        return abortConnection || stopByException;
    }

    public boolean isStopByException() {
        return stopByException;
    }

    public boolean isStopByAbortConnection() {
        return abortConnection;
    }

    public int getConnectionLastState() {
        return connectionLastState;
    }

    public String getConnectionError() {
        return connectionError;
    }

    public Exception getCurrentException() {
        return currentException;
    }

    /**
     * Result is cached until the next prepareConnection. Tags are checked in priority order BUSY,
     * RESTART, VALID, INVALID; with none present the text is returned whole and marked
     * INVALID_RESPONCE. Example: "DATA\r\n#WL_BUSY#\r\nX" finds the tag at index 6 and the CRLF at
     * 15, so it returns "DATA\r\nX" with serverResponce BUSY.
     */
    public String getRawResponceString() throws Exception {
        if (rawResponceString != null)
            return rawResponceString;
        rawResponceString = new String(conMan.getInputBuffer(), "UTF-8");

        // An empty body throws here, before any tag search, and serverResponce keeps its previous
        // value.
        if (rawResponceString.equals(""))
            throw new ConnectException("Server responce is blank");

        int tagPosition = rawResponceString
                .indexOf(ServerResponse.BUSY.tag);
        if (tagPosition != -1)
            serverResponce = ServerResponse.BUSY;
        else {
            tagPosition = rawResponceString
                    .indexOf(ServerResponse.RESTART.tag);
            if (tagPosition != -1)
                serverResponce = ServerResponse.RESTART;
            else {
                tagPosition = rawResponceString
                        .indexOf(ServerResponse.VALID_RESPONCE.tag);
                if (tagPosition != -1)
                    serverResponce = ServerResponse.VALID_RESPONCE;
                else {
                    tagPosition = rawResponceString
                            .indexOf(ServerResponse.INVALID_RESPONCE.tag);
                    if (tagPosition != -1)
                        serverResponce = ServerResponse.INVALID_RESPONCE;
                    else {
                        serverResponce = ServerResponse.INVALID_RESPONCE;
                        return rawResponceString;
                    }
                }
            }
        }
        // strip the tag line from the response
        int stringStart = rawResponceString.indexOf("\r\n", tagPosition);
        // A tag on the last line with no CRLF after it is cut through to the end of the text.
        if (stringStart == -1)
            stringStart = rawResponceString.length();
        else
            stringStart += 2;
        // Only the first occurrence of the matched tag is removed.
        rawResponceString = rawResponceString.substring(0, tagPosition)
                + rawResponceString.substring(stringStart);
        return rawResponceString;
    }

    public void connect() {
        connect(true);
    }

    /**
     * In async mode the Handler is bound to the Looper of the thread calling connect, which must
     * have one, and run executes on a new thread. Otherwise run executes inline and every state is
     * fired on this thread.
     */
    public void connect(boolean async) {
        if (iConnection == null)
            iConnection = DEFAULT_ICONNECTION;
        if (async) {
            handler = new Handler(this);
            new Thread(this).start();
        } else
            this.run();
    }

    /**
     * Any failure while reading the reply, such as a blank body, gives UNAVAILABLE instead of
     * throwing.
     */
    public ServerResponse getServerResponse() {
        try {
            getRawResponceString();
        } catch (Exception e) {
            BackupLog.log(Level.SEVERE, "Unable to get server responce", e);
            return ServerResponse.UNAVAILABLE;
        }
        return serverResponce;
    }

    public String getResponceString() {
        return responceString;
    }

    /**
     * finds FS = in text from fromIndex, stores the number as server free space
     *
     * @return index after the line break following the number, or -1 if there is none
     * @throws Exception
     * if can't find or can't parse
     */
    protected static int parseFS(String text, int fromIndex) throws Exception {
        // Example: "FS=1024\r\nNEXT" from 0 finds FS at 0, '=' at 2 and the CRLF at 7, stores 1024
        // and returns 9. Without a trailing CRLF everything after '=' is parsed and -1 is
        // returned. Text that is not a plain long, spaces included, makes Long.parseLong throw.
        int fsStart = text.indexOf("FS", fromIndex);
        if (fsStart == -1)
            throw new Exception("FS flag not found");
        int assignIndex = text.indexOf("=", fsStart);
        if (assignIndex == -1)
            throw new Exception("Assign symbol not found while parsing FS");
        int freeSpaceStart = text.indexOf("\r\n", assignIndex);
        // The value is written to the shared GProp.appProperties, not to this transaction.
        AppProperties appProperties = GProp.appProperties;
        if (freeSpaceStart == -1)
            appProperties.setServerFreeSpace(Long.parseLong(text
                    .substring(assignIndex + 1)));
        else
            appProperties.setServerFreeSpace(Long.parseLong(text
                    .substring(assignIndex + 1, freeSpaceStart)));
        freeSpaceStart = text.indexOf("\r\n", assignIndex);
        if (freeSpaceStart == -1)
            return freeSpaceStart;
        else
            return freeSpaceStart + 2;
    }

    @Override
    public void abort() {
        // The flag is set before the wrapper is told to stop, so run already sees it when
        // doConnection returns and reports CONNECTION_ABORTED.
        abortConnection = true;
        if (conMan != null)
            conMan.abort();
    }

    /**
     * are we aborted or not
     */
    public boolean isAborted() {
        return abortConnection;
    }
}
