/*
 * Takes a snapshot of a live servlet request in a Serializable object, which then answers
 * HttpServletRequest calls from its stored copies. The constructor accepts a data level. At "info"
 * it copies the scalar properties: method, URI parts, addresses, ports and session-id flags. At
 * "debug" it also copies cookies, locales, parameters, serializable attributes and every header,
 * read in four forms. Getters return the stored fields, and enumeration getters build a new
 * Enumeration each call through fresh. Header getters rethrow the original parse exceptions by
 * means of marker values. Methods that need the live container, or that would change the request,
 * throw UnsupportedOperationException.
 */
package com.syveza.ajaxswing;

import com.syveza.core.TraceMgr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

public class HttpServletRequestImpl implements HttpServletRequest, Serializable {
    // Constants:
    private final static long  THROW_ILLEGAL_ARGUMENT_EXCEPTION = -100;
    /**
     * Marker stored in intHeaders when the original getIntHeader threw NumberFormatException;
     * getIntHeader rethrows when it reads this value.
     */
    private final static int   THROW_NUMBER_FORMAT_EXCEPTION    = -100;
    
    // Serializable copies of the request data, taken from the original request.
    // ========================================================================================
    // Interface: HttpServletRequest properties:
    private String  authType;
    private String  contextPath;
    /**
     * Null when the level is info or the original request had no cookies; getCookies hands out
     * this array itself.
     */
    private SerializableCookie[]  cookies;
    private String  method;
    private String  pathInfo;
    private String  pathTranslated;
    private String  queryString;
    private String  remoteUser;
    private String  requestedSessionId;
    private String  requestURI;
    /**
     * Holds the StringBuffer object the original request returned, and getRequestURL returns that
     * same object.
     */
    private StringBuffer  requestURL;
    private String  servletPath;
    private boolean requestedSessionIdFromCookie;
    private boolean requestedSessionIdFromURL;
    private boolean requestedSessionIdValid;
    // End of HttpServletRequest properties:
    
    // Interface: ServletRequest properties:
    private String  characterEncoding;
    private int     contentLength;
    private String  contentType;
    private Locale  locale;
    /**
     * Only copyDebugLevelData assigns locales, params, attrNames and headerNames, so at info level
     * they stay null and their getters return null.
     */
    private SerializableEnumeration locales;
    /**
     * Starts empty, so an info-level copy answers null from getParameter and getParameterValues
     * and an empty map from getParameterMap.
     */
    private HashMap parameterMap = new HashMap(); // filled at level debug only, as are the headers
    private String  protocol;
    private String  remoteAddr;
    private String  remoteHost;
    private String  scheme;
    private String  serverName;
    private int     serverPort;
    private boolean secure;
    private SerializableEnumeration params;
    private SerializableEnumeration attrNames;
    /**
     * Holds only attributes whose values passed the Serializable test during the debug copy.
     */
    private HashMap attrMap = new HashMap();
    
    // My own copies o headers:
    private SerializableEnumeration headerNames;
    /**
     * The four header maps are keyed by header name and start empty, so at info level every lookup
     * misses: getDateHeader and getIntHeader return -1, getHeader and getHeaders return null.
     */
    private HashMap dateHeaders = new HashMap();
    private HashMap stringHeaders = new HashMap();
    private HashMap enumHeaders = new HashMap();
    private HashMap intHeaders = new HashMap();
    
    /**
     * Set from the primitive long in copyInfoLevelData, so after construction it is never null
     * when getContentLengthLong unboxes it.
     */
    private Long    contentLengthLong;
    private ServletContext servletContext;
    private boolean isAsyncSupported;
    private boolean isAsyncStarted;
    private DispatcherType dispatcherType;
    private AsyncContext asyncContext;
    private Collection<Part> parts;
    private String localAddr;
    private String localName;
    private int    localPort;
    private int    remotePort;

    // End of ServletRequest properties:
    // ---------------------------------------------------------------------------------------
    
    public HttpServletRequestImpl(HttpServletRequest request, String requestDataLevel) {
        initRequest(request, requestDataLevel);
    }

    private void initRequest(HttpServletRequest request, String requestDataLevel) {
        // Only the exact strings "info" and "debug" pass this check; any other value, null
        // included, throws before anything is copied.
        if(!"info".equals(requestDataLevel) && !"debug".equals(requestDataLevel))
            throw new UnsupportedOperationException("Invalid request data level:"+requestDataLevel+"; Supported values: none, info and debug.");
        // Info-level data is copied at both levels and debug data is added on top, so a debug copy
        // holds everything an info copy holds.
        copyInfoLevelData(request);
        if("debug".equals(requestDataLevel))
            copyDebugLevelData(request);
    }
    
    private void copyDebugLevelData(HttpServletRequest request) {
        // cookies
        Cookie[] cks = request.getCookies();
        if(cks != null) {
            // Each Cookie is rebuilt as a SerializableCookie, so the array can be serialized along
            // with this object.
            cookies = new SerializableCookie[cks.length];
            for(int i=0;i<cks.length;i++)
                cookies[i] = new SerializableCookie(cks[i]);
        }

        // The SerializableEnumeration constructor drains the enumeration and keeps only its
        // Serializable elements.
        locales = new SerializableEnumeration(request.getLocales());

        params = new SerializableEnumeration(request.getParameterNames());
        
        attrNames = new SerializableEnumeration (request.getAttributeNames());
        
        // New HashMap with the same entries; the value arrays are the objects the original
        // request's map held.
        parameterMap = new HashMap(request.getParameterMap());

        // If there is an attribute in the request that is not Serializable must ignore it.
        // Create a Hashmap just for serializable attributes.
        Enumeration tmpNames = request.getAttributeNames();
        attrMap = new HashMap();
        while(tmpNames.hasMoreElements()) {
            String attrName = (String)tmpNames.nextElement();
            Object o = request.getAttribute(attrName);
            // Values that fail this test are traced and left out, so getAttribute on the copy
            // returns null for their names.
            if(o instanceof Serializable)
                attrMap.put(attrName, o);
            else {
                TraceMgr.trace(this, "Not serializable object "+o+" - skip.",TraceMgr.DEFAULT_TRACE_LEVEL);
                continue;
            }
        }
        
        headerNames = new SerializableEnumeration(request.getHeaderNames());
        // Header names are fetched again for the same reason: the first enumeration was drained
        // into headerNames.
        tmpNames = request.getHeaderNames();
        // My own improved serialization mechanism fo HTTP headers:
        dateHeaders = new HashMap();
        stringHeaders = new HashMap();
        enumHeaders = new HashMap();
        intHeaders = new HashMap();
        // Each header is read up front in every form, because the copy cannot parse values later.
        // For example, "X-Count: 42" stores the date marker, since the original getDateHeader
        // throws for it, plus "42" in stringHeaders, ["42"] in enumHeaders and 42 in intHeaders.
        while(tmpNames.hasMoreElements()) {
            String headerName = (String)tmpNames.nextElement();
            // Populate my own Hashmaps here:
            try {
                dateHeaders.put(headerName, new Long(request.getDateHeader(headerName)));
            }
            catch(IllegalArgumentException iae) {
                // Only the marker is kept, not the exception; getDateHeader raises a new
                // IllegalArgumentException with its own message.
                dateHeaders.put(headerName, new Long(THROW_ILLEGAL_ARGUMENT_EXCEPTION));
            }
            stringHeaders.put(headerName, request.getHeader(headerName));
            // Keeps every value of a repeated header, whereas stringHeaders keeps the single value
            // the original getHeader returned.
            enumHeaders.put(headerName, new SerializableEnumeration(request.getHeaders(headerName)));
            try {
                intHeaders.put(headerName, new Integer(request.getIntHeader(headerName)));
            }
            catch(NumberFormatException ne) {
                // As with dates, a header that is not a number stores the marker, and getIntHeader
                // on the copy throws a new NumberFormatException.
                intHeaders.put(headerName, new Integer(THROW_NUMBER_FORMAT_EXCEPTION));
            }
        }
    }
    
    /**
     * Calls each scalar getter of the original request once; the results are strings, primitives,
     * a Locale and a StringBuffer, which serialize without special handling.
     */
    private void copyInfoLevelData(HttpServletRequest request) {
        authType = request.getAuthType();
        characterEncoding = request.getCharacterEncoding();
        contentLength = request.getContentLength();
        contentType = request.getContentType();
        contextPath = request.getContextPath();
        locale = request.getLocale();
        method = request.getMethod();
        pathInfo = request.getPathInfo();
        pathTranslated = request.getPathTranslated();
        
        protocol = request.getProtocol();
        queryString = request.getQueryString();
        remoteAddr = request.getRemoteAddr();
        remoteHost = request.getRemoteHost();
        remoteUser = request.getRemoteUser();
        requestedSessionId = request.getRequestedSessionId();
        requestedSessionIdFromCookie = request.isRequestedSessionIdFromCookie();
        requestedSessionIdFromURL = request.isRequestedSessionIdFromURL();
        requestedSessionIdValid = request.isRequestedSessionIdValid();
        requestURI = request.getRequestURI();
        requestURL = request.getRequestURL();
        scheme = request.getScheme();
        secure = request.isSecure();
        serverName = request.getServerName();
        serverPort = request.getServerPort();
        servletPath = request.getServletPath();
        
        // The primitive long returned here is boxed into the Long field.
        contentLengthLong = request.getContentLengthLong();
        remotePort = request.getRemotePort();
        localAddr = request.getLocalAddr();
        localName = request.getLocalName();
        localPort = request.getLocalPort();
    }
    
    /**
     * @see javax.servlet.http.HttpServletRequest#getAuthType()
     */

    public String getAuthType() {
        return authType;
    }
    /**
     * @see javax.servlet.http.HttpServletRequest#getContextPath()
     */

    public String getContextPath() {
        return contextPath;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getCookies()
     */
    public Cookie[] getCookies() {
        // Returns the stored array itself, or null at info level and when the original request had
        // no cookies.
        return cookies;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getMethod()
     */
    public String getMethod() {
        return method;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathInfo()
     */
    public String getPathInfo() {
        return pathInfo;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPathTranslated()
     */
    public String getPathTranslated() {
        return pathTranslated;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getQueryString()
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser() {
        return remoteUser;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
     */
    public String getRequestedSessionId() {
        return requestedSessionId;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     */
    public String getRequestURI() {
        return requestURI;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRequestURL()
     */
    public StringBuffer getRequestURL() {
        return requestURL;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServletPath()
     */
    public String getServletPath() {
        return servletPath;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromCookie()
     */
    public boolean isRequestedSessionIdFromCookie() {
        return requestedSessionIdFromCookie;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromURL()
     */
    public boolean isRequestedSessionIdFromURL() {
        return requestedSessionIdFromURL;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdValid()
     */
    public boolean isRequestedSessionIdValid() {
        return requestedSessionIdValid;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getContentLength()
     */
    public int getContentLength() {
        return contentLength;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getContentType()
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getLocalAddr()
     */
    public String getLocalAddr() {
        return localAddr;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getLocale()
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getLocales()
     */
    public Enumeration getLocales() {
        // Null at info level; at debug level each call returns a new enumeration over the copied
        // locales.
        return fresh(locales);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getLocalName()
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getLocalPort()
     */
    public int getLocalPort() {
        return localPort;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getParameter(java.lang.String)
     */
    public String getParameter(String key) {
        // Servlet parameter maps hold String arrays, so the first element is returned; for a=1&a=2
        // the map holds {"1","2"} and the result is "1". Other value types fall back to toString,
        // and a missing key or an info-level copy gives null.
        String s = null;
        Object o = parameterMap.get(key);
        if(o!=null) {
            if(o instanceof String[])
                s = ((String[])o)[0];
            else
                s = o.toString();
        }
        
        return s;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getParameterMap()
     */
    public Map getParameterMap() {
        // Returns the internal map itself; getParameter and getParameterValues read the same map.
        return parameterMap;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getParameterValues(java.lang.String)
     */
    public String[] getParameterValues(String key) {
        // Returns the stored array as it is; a value that is not an array is wrapped in a new
        // one-element array of its toString, and a missing key gives null.
        String[] s = null;
        Object o = parameterMap.get(key);
        if(o!=null) {
            if(o instanceof String[])
                s = (String[])o;
            else {
                s = new String[1]; s[0] = o.toString();
            }
        }
        
        return s;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getParameterNames()
     */
    public Enumeration getParameterNames() {
        return fresh(params);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getProtocol()
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteAddr()
     */
    public String getRemoteAddr() {
        return remoteAddr;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteHost()
     */
    public String getRemoteHost() {
        return remoteHost;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getRemotePort()
     */
    public int getRemotePort() {
        return remotePort;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getScheme()
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServerName()
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getServerPort()
     */
    public int getServerPort() {
        return serverPort;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isSecure()
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getAttribute(java.lang.String)
     */
    public Object getAttribute(String s) {
        return attrMap.get(s);  // this is a Hashmap of attributes where values are serializable!
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getAttributeNames()
     */
    public Enumeration getAttributeNames() {
        return fresh(attrNames);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
     */
    public Enumeration getHeaderNames() {
        return fresh(headerNames);
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getDateHeader(java.lang.String)
     */
    public long getDateHeader(String s) {
        // Lookups use the exact name as a HashMap key, so case must match the name that
        // getHeaderNames reports. Example: a missing name gives -1, a stored -100 marker throws,
        // and any other stored number is returned.
        Long l = (Long)dateHeaders.get(s);
        if(l == null)
            return -1;
        if(l == THROW_ILLEGAL_ARGUMENT_EXCEPTION)
            throw new IllegalArgumentException("Header value can't be converted to a date");
        else
            return l;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
     */
    public String getHeader(String s) {
        // Returns the one value captured from the original getHeader, or null when the name was
        // not captured.
        return (String)stringHeaders.get(s);
    }
    
    /**
     * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
     */
    public Enumeration getHeaders(String s) {
        // A name that was not captured yields null from the map, and fresh passes that null
        // through.
        return fresh((SerializableEnumeration)enumHeaders.get(s));
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getIntHeader(java.lang.String)
     */
    public int getIntHeader(String s) {
        // The Integer is unboxed for the marker comparison; an absent name returns -1 before any
        // unboxing happens.
        Integer i = (Integer)intHeaders.get(s);
        if(i == null)
            return -1;
        if(i==THROW_NUMBER_FORMAT_EXCEPTION)
            throw new NumberFormatException("If the header value can't be converted to an int");
        else
            return i;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isUserInRole(java.lang.String)
     */
    public boolean isUserInRole(String role) {
        // Role checks, sessions, the request body, dispatchers, the principal and real paths need
        // the live container, so these methods throw instead of answering.
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession(boolean)
     */
    public HttpSession getSession(boolean create) {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.ServletRequest#getInputStream()
     */
    public ServletInputStream getInputStream() throws IOException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.ServletRequest#getRequestDispatcher(java.lang.String)
     */
    public RequestDispatcher getRequestDispatcher(String s) {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getSession()
     */
    public HttpSession getSession() {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getUserPrincipal()
     */
    public Principal getUserPrincipal() {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.ServletRequest#getReader()
     */
    public BufferedReader getReader() throws IOException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.ServletRequest#getRealPath(java.lang.String)
     */
    public String getRealPath(String path) {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#isRequestedSessionIdFromUrl()
     */
    public boolean isRequestedSessionIdFromUrl() {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl. Value is not available for remote client.");
    }

    /**
     * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
     */
    public void removeAttribute(String s) {
        // The copy is read-only: attribute and encoding setters throw rather than change stored
        // data.
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
     */
    public void setAttribute(String s, Object obj) {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.ServletRequest#setCharacterEncoding(java.lang.String)
     */
    public void setCharacterEncoding(String s) throws UnsupportedEncodingException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /** Each caller enumerates the copied values from the start. */
    private static Enumeration fresh(SerializableEnumeration values) {
        // Collections.enumeration walks the list with its own iterator, so the list's current
        // cursor never moves, and each caller sees all elements. A null argument stays null.
        return values == null ? null : Collections.enumeration(values);
    }

    // ---------------------------------------------------------------------------------------

    static public class MyCookie extends Cookie {

        /**
         * Gives SerializableCookie a no-argument constructor, which Cookie itself does not have;
         * it passes an empty name and value to Cookie.
         */
        public MyCookie() {
            super("","");
        }
        
        public MyCookie(String name, String value) {
            super(name, value);
        }
    }
    
    /**
     * Copies a Cookie's attributes through Cookie's setters and also keeps the name and value in
     * its own fields, which getName and getValue prefer.
     */
    static public class SerializableCookie extends MyCookie implements Serializable {
        private static final long serialVersionUID = 123L;
        private String myName  = null;
        private String myValue = null;
        
        /**
         * Leaves myName and myValue null, so getName and getValue fall back to Cookie's own values
         * set by MyCookie.
         */
        public SerializableCookie() {}
        
        public SerializableCookie(Cookie cookie) {
            super(cookie.getName(), cookie.getValue());
            setComment(cookie.getComment());
            // setDomain is called only with a non-null domain; otherwise the copy keeps Cookie's
            // default domain.
            if(cookie.getDomain()!=null)
                setDomain(cookie.getDomain());
            setMaxAge(cookie.getMaxAge());
            setPath(cookie.getPath());
            setSecure(cookie.getSecure());
            myName = cookie.getName();
            myValue = cookie.getValue();
        }
        
        public String getName() {
            if(myName != null)  // can be serialized - return it
                return myName;
            else // return internal value
                return super.getName();
        }
        
        public String getValue() {
            if(myValue != null) // can be serialized - return it
                return myValue;
            else                // return internal value
                return super.getValue();
        }
        
    }
    
    /**
     * A list that is also an Enumeration over itself, using current as the cursor; as an ArrayList
     * it serializes its elements itself.
     */
    static public class SerializableEnumeration extends ArrayList implements Enumeration {
        private static final long serialVersionUID = 123L;
        private int current = 0;
        
        public SerializableEnumeration() {}
        
        public SerializableEnumeration(Enumeration enumeration) {
            current = 0;
            // A null source yields an empty list, and each element that is not Serializable is
            // traced and skipped, so the size can be smaller than the source count.
            while( enumeration != null && enumeration.hasMoreElements()) {
                Object o = enumeration.nextElement();
                if(o instanceof Serializable)
                    add(o);
                else {
                    TraceMgr.trace(this, "Not serializable object "+o+" - skip.",TraceMgr.DEFAULT_TRACE_LEVEL);
                    continue;
                }
            }
        }

        public boolean hasMoreElements() {
            return current < size();
        }
        
        public Object nextElement() throws NoSuchElementException {
            try {
                // current++ takes effect before get runs, so a call past the end still moves the
                // cursor. With 2 elements, calls 1 and 2 return them, and call 3 throws
                // NoSuchElementException with current already at 3.
                return get(current++);
            }
            catch(IndexOutOfBoundsException e) {
                throw new NoSuchElementException();
            }
        }
        
        /**
         * defaultWriteObject writes this subclass's own field, the cursor; ArrayList writes the
         * elements in its own serialization step.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

    /**
     * @see javax.servlet.ServletRequest#getContentLengthLong()
     */
    public long getContentLengthLong() {
        return this.contentLengthLong;
    }
    
    /**
     * @see javax.servlet.ServletRequest#getServletContext()
     */
    public ServletContext getServletContext() {
        return this.servletContext;
    }

    /**
     * @see javax.servlet.ServletRequest#startAsync()
     */
    public AsyncContext startAsync() throws IllegalStateException {
        return this.asyncContext;
    }

    /**
     * @see javax.servlet.ServletRequest#startAsync(javax.servlet.ServletRequest, javax.servlet.ServletResponse)
     */
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
            throws IllegalStateException {
        return null;
    }

    /**
     * @see javax.servlet.ServletRequest#isAsyncStarted()
     */
    public boolean isAsyncStarted() {
        return this.isAsyncStarted;
    }

    /**
     * @see javax.servlet.ServletRequest#isAsyncSupported()
     */
    public boolean isAsyncSupported() {
        return this.isAsyncSupported;
    }

    /**
     * @see javax.servlet.ServletRequest#getAsyncContext()
     */
    public AsyncContext getAsyncContext() {
        return this.asyncContext;
    }

    /**
     * @see javax.servlet.ServletRequest#getDispatcherType()
     */
    public DispatcherType getDispatcherType() {
        return this.dispatcherType;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#authenticate(javax.servlet.http.HttpServletResponse)
     */
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#changeSessionId()
     */
    public String changeSessionId() {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getPart(java.lang.String)
     */
    public Part getPart(String partName) throws IOException, ServletException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#getParts()
     */
    public Collection<Part> getParts() throws IOException, ServletException {
        return this.parts;
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#login(java.lang.String, java.lang.String)
     */
    public void login(String username, String password) throws ServletException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#logout()
     */
    public void logout() throws ServletException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }

    /**
     * @see javax.servlet.http.HttpServletRequest#upgrade(java.lang.Class)
     */
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> httpUpgradeHandlerClass) throws IOException,
            ServletException {
        throw new UnsupportedOperationException("Method not supported in HttpServletRequestImpl");
    }
}
