package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    
    /**
     * Reset to false at the start of every request, so a cancel made before a request starts does
     * not carry into it.
     */
    public boolean cancelled = false;
    /**
     * When true, sendHttp returns the connection's input stream unread and does not close it.
     */
    public boolean returnStream = false;
    public int responseCode = 0;
    
    private Object requestLock = new Object();
    private Object streamLock = new Object();
    
    /**
     * Keyed by the URL's host, not the proxy hostname; each host keeps one value, the last
     * Set-Cookie read.
     */
    private static Hashtable cookies = new Hashtable();
    
    public final void cancel() 
    {
    	synchronized (this.requestLock) 
        {
    		cancelled = true;
    		closeConnection();
    	}
    }
    
    public final void closeConnection() 
    {
    	synchronized (this.streamLock) 
        {
    		if (this.input != null) { try { this.input.close(); } catch (Exception e) {} }
    		if (this.output != null) { try { this.output.close(); } catch (Exception e) {} }
    		if (this.connection != null) { try { this.connection.close(); } catch (Exception e) {} }
    		this.input = null;
    		this.output = null;
    		this.connection = null;
    	}
    }
    
    private static void setHeaders(HttpConnection connection) throws IOException 
    {
        connection.setRequestProperty("Accept", "*/*");
        // Reads the method back, so setRequestMethod must come first, as sendHttp does.
        if ("POST".equals(connection.getRequestMethod())) 
        {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
        connection.setRequestProperty("User-Agent", MORANGE.instance.userAgent);
        connection.setRequestProperty("Connection", "Close");
    }
    
    public final Object requestUrl(String hostname, String url, String method, Hashtable headers, Object body, Hashtable resHeaders) throws IOException 
    {
        if (!url.startsWith("http://")) return null;
    	int pathStart = url.indexOf('/', "http://".length());
    	// A URL with no path after its host asks for "/".
    	if (pathStart < 0) { url += "/"; pathStart = url.length() - 1; }
    	String host = url.substring("http://".length(), pathStart);
    	String file = url.substring(pathStart);
        
        this.cancelled = false;
        return requestWithRetry(hostname, host, file, method, headers, body, resHeaders);
    }
    
    public final Object requestWithRetry(String hostname, String host, String file, String method, Hashtable headers, Object body, Hashtable resHeaders) throws IOException 
    {
    	this.cancelled = false;
    	Object result = sendHttp(hostname, host, file, method, headers, body, resHeaders);
        // Only a byte-array result of 10 bytes or more is checked further; null, a stream or a
        // short body is returned as is.
        if (!(result instanceof byte[]) || result == null || ((byte[])result).length < 10) return result;
        
        // A WML page came back in place of the data: wait and send once more
        byte[] data;
        // Only the first 4096 bytes are searched for "<wml>".
        if (!(result instanceof byte[]) || StringUtil.indexOf(StringUtil.bytesToString(data = (byte[])result, 0, Math.min(4096, data.length)), "<wml>", 0) < 0) return result;
        
        try { Thread.sleep(1000); } catch (Exception e) {}
        // The second reply is returned unchecked, so a request is sent at most twice.
        return sendHttp(hostname, host, file, method, headers, body, resHeaders);
    }

    /**
     * Synchronized, so one client runs one request at a time; cancel locks requestLock instead, so
     * it can run mid-request.
     */
    private synchronized Object sendHttp(String hostname, String host, String file, String method, Hashtable headers, Object body, Hashtable resHeaders) throws IOException 
    {
        try 
        {
            // With a hostname given, the connection goes to that host and the real host is sent in
            // X-Online-Host; cookies stay keyed by the real host.
            String targetUrl = "http://" + (!StringUtil.isEmpty(hostname) ? hostname : host) + file;
            
            long start = System.currentTimeMillis();
            MORANGE app = MORANGE.instance;
            app.log.error("request: " + targetUrl);
         
            String cookie;
            synchronized (this.requestLock) 
            {
                // Returns null if cancelled before the connection opens.
                if (cancelled) return null;
                this.connection = (HttpConnection) Connector.open(targetUrl);
            }

            this.connection.setRequestMethod(method);
            setHeaders(connection);
            if (!StringUtil.isEmpty(cookie = (String) cookies.get(host))) { this.connection.setRequestProperty("Cookie", cookie); }
            if (!StringUtil.isEmpty(hostname)) { this.connection.setRequestProperty("X-Online-Host", host); }

            if (headers != null) 
            {
                for (Enumeration e = headers.keys(); e.hasMoreElements();) 
                {
                    String header = (String) e.nextElement();
                    String value = (String) headers.get(header);
                    this.connection.setRequestProperty(header, value);
                }
            }
            
            byte[] bodyBytes = null;
            if (body instanceof byte[]) 
            {
                bodyBytes = (byte[]) body;
            } 
            else if (body instanceof DataRecord) 
            {
                bodyBytes = ((DataRecord) body).getData();
            }
            
            // A record body is sent with a leading 4-byte length
            int length = (bodyBytes == null) ? 0 : bodyBytes.length;
            if ((body instanceof DataRecord) && (bodyBytes != null)) 
            {
                length += 4;
            }
            
            // Content-Length is set only for POST.
            if (method.equals("POST")) 
            {
                connection.setRequestProperty("Content-Length", String.valueOf(length));
                app.log.info("ReqLen: " + length, true);
            }
            
            if (bodyBytes != null) 
            {
                synchronized (this.requestLock) 
                {
                    // Checked again before each stream opens; on cancel the connection is closed
                    // and null returned.
                    if (cancelled) { closeConnection(); return null; }
                    this.output = this.connection.openOutputStream();
                }

                if (body instanceof DataRecord) StreamUtil.writeInt(this.output, bodyBytes.length);
                this.output.write(bodyBytes);
            }
            
            // Headers are read by index until getHeaderField returns null.
            this.responseCode = this.connection.getResponseCode(); int i = 0;
            while (true) 
            {
                String val = this.connection.getHeaderField(i);
                if (val == null) break;
                String key = this.connection.getHeaderFieldKey(i);
                if (StringUtil.equalsText("Set-Cookie", key, true)) cookies.put(host, val);
                
                if (resHeaders != null) resHeaders.put(key, val); ++i;
            }
            
            if (this.returnStream) return this.connection.openInputStream();

            // With a known length the body is read in full at once; otherwise it is read byte by
            // byte until end of stream.
            byte[] res; int len = (int) this.connection.getLength();
            if (len > 0) 
            {
                res = new byte[len];
                synchronized (this.requestLock) 
                {
                    if (cancelled) { closeConnection(); return null; }
                    this.input = this.connection.openDataInputStream();
                }
                ((DataInputStream)this.input).readFully(res);
            } 
            else
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int ch;
                synchronized (this.requestLock)
                {
                    if (cancelled) { closeConnection(); return null; }
                    this.input = this.connection.openInputStream();
                }
                while ((ch = this.input.read()) >= 0) bytes.write(ch);
                res = bytes.toByteArray();
            }
            int delay = (int)(System.currentTimeMillis() - start);
            app.log.info("resp[" + delay + " ms]: " + res.length + " bytes", true);
            // Closed on the byte-array path only; on the returnStream path the connection stays
            // open for the caller.
            closeConnection(); return res;
        } 
        catch (Throwable e)
        {
            MORANGE.instance.log.error("SendHttp: " + e);
            closeConnection();
            // IOExceptions are rethrown after closing. Other Throwables are logged and give null,
            // and a SecurityException also shows an alert on the current screen.
            if (e instanceof IOException) throw (IOException) e;
            
            if (e instanceof SecurityException) { MainCanvas.screens.current.show(); MainCanvas.screens.current.showAlert(Strings.get("Connection failed. Please restart Morange and give it permission to access network."), 1); }
        } 
        return null;
    }
}
