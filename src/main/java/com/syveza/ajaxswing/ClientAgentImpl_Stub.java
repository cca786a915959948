/*
 * Client-side Java RMI proxy for the ClientAgentRemote interface: each method forwards its call
 * and arguments to the remote object behind the inherited RemoteRef ref and returns what comes
 * back. A static initializer decides once, for the whole class, which of two call paths every
 * method takes. One is the reflective RemoteRef.invoke(Remote, Method, Object[], long), fed with
 * Method objects looked up in advance. The other is the older RemoteCall path: open a call by its
 * index into the operations table, write the arguments, invoke, read the result, release the call
 * with done. The operations table, interface hash and Method fields are static state that the
 * methods here only read.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.AgentInitData;
import com.syveza.ajaxswing.core.AjaxSwingException;
import com.syveza.ajaxswing.core.AjaxSwingProperties;
import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.HttpRequestData;
import com.syveza.ajaxswing.core.HttpResponseData;

import java.io.File;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.List;
import java.util.Locale;

/**
 * Implements ClientAgentRemote so callers can hold it through that interface; RemoteStub supplies
 * the protected ref field that every method below sends through.
 */
public final class ClientAgentImpl_Stub
    extends RemoteStub
    implements ClientAgentRemote, Remote
{
    /**
     * Wire table for the RemoteCall path: the int passed to newCall is a position in this array,
     * so setExitPage passes 18 because "void setExitPage(java.lang.String)" is the nineteenth
     * entry counting from 0. The 25 entries run 0 to 24 in the same order as the methods below,
     * and the far side resolves calls by the same numbering, so inserting, removing or reordering
     * an entry shifts every later index and sends calls to the wrong method.
     */
    private static final Operation[] operations = {
	new Operation("void denyDownload(java.io.File)"),
	new Operation("void denyDownload(java.lang.String)"),
	new Operation("java.lang.String getBrowserLocale()"),
	new Operation("java.lang.String getCsrfToken()"),
	new Operation("java.lang.String getExitPage()"),
	new Operation("double getFontCalibrationData(java.lang.String, int, boolean)"),
	new Operation("com.syveza.ajaxswing.core.AjaxSwingProperties getProps()"),
	new Operation("long getSessionTimeout()"),
	new Operation("java.util.List getTempFiles()"),
	new Operation("java.util.Locale getUserLocale()"),
	new Operation("void init(com.syveza.ajaxswing.core.AgentInitData, com.syveza.ajaxswing.core.HttpRequestData)"),
	new Operation("boolean isDownloadAllowed(java.lang.String)"),
	new Operation("void ping()"),
	new Operation("com.syveza.ajaxswing.core.HttpResponseData processHttpRequest(com.syveza.ajaxswing.core.HttpRequestData)"),
	new Operation("void removeDownloadFileName(java.lang.String)"),
	new Operation("com.syveza.ajaxswing.core.HttpResponseData renderWindows(com.syveza.ajaxswing.core.HttpRequestData)"),
	new Operation("void runApp(boolean)"),
	new Operation("void setBrowserLocale(java.lang.String)"),
	new Operation("void setExitPage(java.lang.String)"),
	new Operation("void setFontCalibrationData(java.lang.String)"),
	new Operation("void setSessionTimeout(long)"),
	new Operation("void setShouldChangeSessionId(boolean)"),
	new Operation("void setUserLocale(java.util.Locale)"),
	new Operation("boolean shouldChangeSessionId()"),
	new Operation("void shutdown()")
    };
    
    /**
     * Interface hash for the RemoteCall path; each newCall below repeats this same value as a
     * literal instead of reading the field, so a change here must be copied into all 25 methods.
     */
    private static final long interfaceHash = 5772200008087513248L;
    
    /**
     * RemoteStub is serializable through RemoteObject, so this proxy can itself be sent between
     * JVMs; this value must match on both ends for a serialized proxy to be read back.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Set once by the static initializer and read by every method to choose its call path; false
     * means the RemoteCall path with the operations table.
     */
    private static boolean useNewInvoke;
    /**
     * One reflected interface method per remote operation, numbered like the operations table;
     * they are only filled and only used when useNewInvoke is true.
     */
    private static java.lang.reflect.Method $method_denyDownload_0;
    private static java.lang.reflect.Method $method_denyDownload_1;
    private static java.lang.reflect.Method $method_getBrowserLocale_2;
    private static java.lang.reflect.Method $method_getCsrfToken_3;
    private static java.lang.reflect.Method $method_getExitPage_4;
    private static java.lang.reflect.Method $method_getFontCalibrationData_5;
    private static java.lang.reflect.Method $method_getProps_6;
    private static java.lang.reflect.Method $method_getSessionTimeout_7;
    private static java.lang.reflect.Method $method_getTempFiles_8;
    private static java.lang.reflect.Method $method_getUserLocale_9;
    private static java.lang.reflect.Method $method_init_10;
    private static java.lang.reflect.Method $method_isDownloadAllowed_11;
    private static java.lang.reflect.Method $method_ping_12;
    private static java.lang.reflect.Method $method_processHttpRequest_13;
    private static java.lang.reflect.Method $method_removeDownloadFileName_14;
    private static java.lang.reflect.Method $method_renderWindows_15;
    private static java.lang.reflect.Method $method_runApp_16;
    private static java.lang.reflect.Method $method_setBrowserLocale_17;
    private static java.lang.reflect.Method $method_setExitPage_18;
    private static java.lang.reflect.Method $method_setFontCalibrationData_19;
    private static java.lang.reflect.Method $method_setSessionTimeout_20;
    private static java.lang.reflect.Method $method_setShouldChangeSessionId_21;
    private static java.lang.reflect.Method $method_setUserLocale_22;
    private static java.lang.reflect.Method $method_shouldChangeSessionId_23;
    private static java.lang.reflect.Method $method_shutdown_24;
    /**
     * Lazily filled Class caches: each use site tests for null and otherwise calls classForName
     * and stores the result, so each name is looked up at most once.
     */
    static java.lang.Class refClass;
    static java.lang.Class class$java$rmi$Remote;
    static java.lang.Class class$java$lang$reflect$Method;
    /**
     * Holds the Class for Object[], obtained through the JVM array name "[Ljava.lang.Object;"
     * rather than a class literal.
     */
    static java.lang.Class array$Ljava$lang$Object;
    static java.lang.Class class$com$syveza$ajaxswing$core$ClientAgentRemote;
    static java.lang.Class class$java$io$File;
    static java.lang.Class class$java$lang$String;
    static java.lang.Class class$com$syveza$ajaxswing$core$AgentInitData;
    static java.lang.Class class$com$syveza$ajaxswing$core$HttpRequestData;
    static java.lang.Class class$java$util$Locale;
    // Use the reflective RemoteRef.invoke when available, otherwise fall back to the RemoteCall protocol
    static {
	// Any NoSuchMethodException in this block, from the RemoteRef probe or from any interface
	// lookup, lands in the single catch below and leaves the class on the RemoteCall path.
	try {
	    // The target of the probe: the RemoteRef type whose four-argument invoke decides which
	    // path all methods take.
	    java.lang.Class cl = (refClass != null) ? refClass 
		: (refClass = classForName("java.rmi.server.RemoteRef"));
	    // Parameter types of the invoke overload being probed, in order: Remote, Method, Object[],
	    // long.
	    Class[] params = new Class[4];
	    params[0] = (class$java$rmi$Remote != null) ? class$java$rmi$Remote
		: (class$java$rmi$Remote = classForName("java.rmi.Remote"));
	    params[1] = (class$java$lang$reflect$Method != null) ? class$java$lang$reflect$Method
		: (class$java$lang$reflect$Method = classForName("java.lang.reflect.Method"));
	    params[2] = (array$Ljava$lang$Object != null) ? array$Ljava$lang$Object
		: (array$Ljava$lang$Object = classForName("[Ljava.lang.Object;"));
	    // Long.TYPE is primitive long, which is what the probed signature needs; Long.class would
	    // not match it.
	    params[3] = Long.TYPE;
	    // Only probes for the method; the returned Method is discarded, and a missing overload
	    // throws NoSuchMethodException, which skips every line after this one.
	    cl.getMethod("invoke", params);
	    // Set before the interface lookups; if one of them fails, the catch resets it to false, so
	    // a partly filled set of Method fields is never used.
	    useNewInvoke = true;
	    // Both denyDownload overloads share a name and are told apart only by their parameter
	    // class, File here and String on the next line; the Method chosen here is the one the
	    // server resolves against.
	    $method_denyDownload_0 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("denyDownload", new Class[] { class$java$io$File != null ? class$java$io$File : (class$java$io$File = classForName("java.io.File")) });
	    $method_denyDownload_1 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("denyDownload", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    $method_getBrowserLocale_2 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getBrowserLocale", new Class[0]);
	    $method_getCsrfToken_3 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getCsrfToken", new Class[0]);
	    $method_getExitPage_4 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getExitPage", new Class[0]);
	    // Primitive parameters must be given as Integer.TYPE and Boolean.TYPE; the boxed classes
	    // would make getMethod throw and switch the whole class to the RemoteCall path.
	    $method_getFontCalibrationData_5 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getFontCalibrationData", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")), Integer.TYPE, Boolean.TYPE });
	    $method_getProps_6 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getProps", new Class[0]);
	    $method_getSessionTimeout_7 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getSessionTimeout", new Class[0]);
	    $method_getTempFiles_8 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getTempFiles", new Class[0]);
	    $method_getUserLocale_9 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("getUserLocale", new Class[0]);
	    $method_init_10 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("init", new Class[] { class$com$syveza$ajaxswing$core$AgentInitData != null ? class$com$syveza$ajaxswing$core$AgentInitData : (class$com$syveza$ajaxswing$core$AgentInitData = classForName("com.syveza.ajaxswing.core.AgentInitData")), class$com$syveza$ajaxswing$core$HttpRequestData != null ? class$com$syveza$ajaxswing$core$HttpRequestData : (class$com$syveza$ajaxswing$core$HttpRequestData = classForName("com.syveza.ajaxswing.core.HttpRequestData")) });
	    $method_isDownloadAllowed_11 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("isDownloadAllowed", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    $method_ping_12 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("ping", new Class[0]);
	    $method_processHttpRequest_13 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("processHttpRequest", new Class[] { class$com$syveza$ajaxswing$core$HttpRequestData != null ? class$com$syveza$ajaxswing$core$HttpRequestData : (class$com$syveza$ajaxswing$core$HttpRequestData = classForName("com.syveza.ajaxswing.core.HttpRequestData")) });
	    $method_removeDownloadFileName_14 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("removeDownloadFileName", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    $method_renderWindows_15 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("renderWindows", new Class[] { class$com$syveza$ajaxswing$core$HttpRequestData != null ? class$com$syveza$ajaxswing$core$HttpRequestData : (class$com$syveza$ajaxswing$core$HttpRequestData = classForName("com.syveza.ajaxswing.core.HttpRequestData")) });
	    // runApp takes a primitive boolean, so its lookup uses Boolean.TYPE; the call later boxes
	    // the argument because invoke only accepts an Object array.
	    $method_runApp_16 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("runApp", new Class[] { Boolean.TYPE });
	    $method_setBrowserLocale_17 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setBrowserLocale", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    $method_setExitPage_18 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setExitPage", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    $method_setFontCalibrationData_19 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setFontCalibrationData", new Class[] { class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = classForName("java.lang.String")) });
	    // setSessionTimeout is looked up with Long.TYPE to match its primitive long parameter.
	    $method_setSessionTimeout_20 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setSessionTimeout", new Class[] { Long.TYPE });
	    $method_setShouldChangeSessionId_21 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setShouldChangeSessionId", new Class[] { Boolean.TYPE });
	    $method_setUserLocale_22 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("setUserLocale", new Class[] { class$java$util$Locale != null ? class$java$util$Locale : (class$java$util$Locale = classForName("java.util.Locale")) });
	    $method_shouldChangeSessionId_23 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("shouldChangeSessionId", new Class[0]);
	    $method_shutdown_24 = (class$com$syveza$ajaxswing$core$ClientAgentRemote != null ? class$com$syveza$ajaxswing$core$ClientAgentRemote : (class$com$syveza$ajaxswing$core$ClientAgentRemote = classForName("com.syveza.ajaxswing.core.ClientAgentRemote"))).getMethod("shutdown", new Class[0]);
	} catch (java.lang.NoSuchMethodException ex) {
	    // The fallback path needs no reflection, so a missing method only changes the path taken
	    // and does not stop the class from loading.
	    useNewInvoke = false;
	}
    }
    
    /**
     * Leaves ref unset; a proxy built this way has no remote object to talk to until a ref is
     * supplied, as happens when a serialized RemoteStub is read back.
     */
    public ClientAgentImpl_Stub() {
	
    }
    
    /**
     * The usual way to build a working proxy: the given RemoteRef becomes the ref that every
     * method below sends through.
     */
    public ClientAgentImpl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    /**
     * Used only by the static cache lookups; turning ClassNotFoundException into
     * NoClassDefFoundError makes a missing class fail class initialization as an Error, not a
     * checked exception the initializer would have to catch.
     */
    static Class classForName(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
    
    /**
     * Sends a File to the remote side with no reply value, so the File must be serializable there;
     * a null arg1 is sent as null without a local check.
     */
    public void denyDownload(File arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		// New path: the argument array carries the File unchanged, and the long is this method's
		// own hash, which differs for every method, unlike the shared interface hash.
		ref.invoke(this, $method_denyDownload_0, new Object[] { arg1 }, 7582040108732439851L);
		return;
	    }
	    // Old path: index 0 picks "void denyDownload(java.io.File)" from the operations table.
	    RemoteCall call = ref.newCall(this, operations, 0, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out = call.getOutputStream();
		// Arguments must be written before ref.invoke(call), which is what sends them; writing
		// after invoke would not reach the server.
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		// A write failure surfaces as MarshalException, a RemoteException, so callers see it as a
		// remote failure before the call ever went out.
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    // For a void method nothing is read back, so done is called right after invoke to release
	    // the call.
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    // Unchecked exceptions, including those thrown by the remote method and rethrown here by
	    // ref, pass through unchanged.
	    throw ex;
	} catch (RemoteException ex) {
	    // RemoteException, including MarshalException from above, is already allowed by the throws
	    // clause and is rethrown as is.
	    throw ex;
	} catch (Exception ex) {
	    // RemoteRef.invoke is declared to throw Exception; any checked exception not covered above
	    // is wrapped so the method keeps its throws RemoteException contract.
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same remote name as the File overload but a separate operation: it uses Method field 1, its
     * own hash and index 1, so the two can never be mixed up on the wire.
     */
    public void denyDownload(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_denyDownload_1, new Object[] { arg1 }, 2351846793164686217L);
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 1, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Fetches a String from the remote side; a null result is passed back as null.
     */
    public String getBrowserLocale()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		// A method with no arguments passes null instead of an empty array as the parameter list.
		return (String)ref.invoke(this, $method_getBrowserLocale_2, null, 6177083790632256490L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 2, 5772200008087513248L);
	    // The reply can only be read after invoke has sent the call and received the answer;
	    // reading first would find no data.
	    ref.invoke(call);
	    try {
		String __result;
		java.io.ObjectInput in = call.getInputStream();
		// readObject returns Object, so the cast is where a reply of the wrong type fails, as a
		// ClassCastException that the RuntimeException clause rethrows.
		__result = (String)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		// ClassNotFoundException arises when the reply names a class not found locally; it is
		// reported the same way as an I/O failure while reading.
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		// In finally so the call is released whether reading the reply succeeds or throws.
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same read-one-String pattern as getBrowserLocale, using index 3 and its own Method and hash.
     */
    public String getCsrfToken()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		return (String)ref.invoke(this, $method_getCsrfToken_3, null, -6204048559608536741L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 3, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		String __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = (String)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same pattern with index 4; the value returned is whatever string the remote side sent.
     */
    public String getExitPage()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		return (String)ref.invoke(this, $method_getExitPage_4, null, 5896589296273412839L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 4, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		String __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = (String)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Shows how primitives cross each path: for ("x", 12, true) the new path sends {"x", Integer
     * 12, Boolean.TRUE}, while the old path writes "x", then int 12, then boolean true.
     */
    public double getFontCalibrationData(String arg1, int arg2, boolean arg3)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		// Boolean arguments are mapped to the shared Boolean.TRUE or Boolean.FALSE constants; the
		// int is boxed into a new Integer.
		Object __ret = ref.invoke(this,
						 $method_getFontCalibrationData_5,
						 new Object[] {
						     arg1, new Integer(arg2),
						     arg3 ? Boolean.TRUE
							      : Boolean.FALSE
						 }, -6856716041805789377L);
		
		// The reflective path always returns an Object, so a double reply arrives boxed; a reply
		// of 1.5 comes back as Double 1.5 and is unboxed here.
		return (((Double)__ret).doubleValue());
	    }
	    RemoteCall call = ref.newCall(this, operations, 5, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
		// The int and boolean are written with their primitive write methods, in parameter order;
		// the remote side reads them back in that same order, so they must not be swapped.
		out.writeInt(arg2);
		out.writeBoolean(arg3);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    try {
		double __result;
		java.io.ObjectInput in = call.getInputStream();
		// A primitive reply is read with readDouble, not readObject, so only IOException can occur
		// here and there is no ClassNotFoundException clause.
		__result = in.readDouble();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Fetches an AjaxSwingProperties object; it must be serializable and available as a class on
     * the caller side for the reply to be read.
     */
    public AjaxSwingProperties getProps()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		return (AjaxSwingProperties)ref.invoke(this, $method_getProps_6, null, -669632867427955747L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 6, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		AjaxSwingProperties __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = (AjaxSwingProperties)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The long reply comes back as a Long on the new path and as raw bytes via readLong on the old
     * path; both yield the same value.
     */
    public long getSessionTimeout()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		Object __ret = ref.invoke(this,
						 $method_getSessionTimeout_7,
						 null, 6315012600592426327L);
		
		// Unboxes the reply; a null here would raise NullPointerException, which the
		// RuntimeException clause passes on.
		return (((Long)__ret).longValue());
	    }
	    RemoteCall call = ref.newCall(this, operations, 7, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		long __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = in.readLong();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Returns a raw List; its element type is not checked here, so callers cast elements
     * themselves.
     */
    public List getTempFiles()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		return (List)ref.invoke(this, $method_getTempFiles_8, null, 7861324993757802488L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 8, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		List __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = (List)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Reads a Locale object back; Locale is serializable, so it crosses either path as an ordinary
     * object.
     */
    public Locale getUserLocale()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		return (Locale)ref.invoke(this, $method_getUserLocale_9, null, -5186939376073929707L);
	    }
	    RemoteCall call = ref.newCall(this, operations, 9, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		Locale __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = (Locale)in.readObject();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } catch (java.lang.ClassNotFoundException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Declares throws Exception, so there is no try block: any checked exception from ref reaches
     * the caller as is, without UnexpectedException wrapping.
     */
    public void init(AgentInitData arg1, HttpRequestData arg2)
	throws Exception, RemoteException {
	if (useNewInvoke) {
	    ref.invoke(this, $method_init_10, new Object[] { arg1, arg2 }, 5395762688316142669L);
	} else {
	    RemoteCall call = ref.newCall(this, operations, 10, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		// Writes the two arguments in parameter order, init data first and request second,
		// matching the signature at index 10.
		out.writeObject(arg1);
		out.writeObject(arg2);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    // Only reached if invoke returned normally; if invoke throws, the exception leaves the
	    // method before done.
	    ref.done(call);
	}
    }
    
    /**
     * Asks the remote side a yes/no question about a name; the answer is a primitive boolean on
     * both paths.
     */
    public boolean isDownloadAllowed(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		Object __ret = ref.invoke(this,
						 $method_isDownloadAllowed_11,
						 new Object[] { arg1 }, -5597728023459117921L);
		
		// Boolean replies are unboxed here; on the old path the same value comes from readBoolean.
		return (((Boolean)__ret).booleanValue());
	    }
	    RemoteCall call = ref.newCall(this, operations, 11, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    try {
		boolean __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = in.readBoolean();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Sends an empty call and waits for it to return, so a normal return shows the remote object
     * answered; any failure reaches the caller unwrapped because of throws Exception.
     */
    public void ping()
	throws Exception, RemoteException {
	if (useNewInvoke) {
	    ref.invoke(this, $method_ping_12, null, 5866401369815527589L);
	} else {
	    RemoteCall call
		= ref.newCall(this, operations, 12, 5772200008087513248L);
	    ref.invoke(call);
	    ref.done(call);
	}
    }
    
    /**
     * Passes one request object and returns the reply object; like init, it has no wrapping try
     * block, so all exceptions reach the caller unchanged.
     */
    public HttpResponseData processHttpRequest(HttpRequestData arg1)
	throws Exception, RemoteException {
	if (useNewInvoke) {
	    return (HttpResponseData)ref.invoke(this, $method_processHttpRequest_13, new Object[] { arg1 }, -8920699148337707810L);
	}
	RemoteCall call
	    = ref.newCall(this, operations, 13, 5772200008087513248L);
	try {
	    java.io.ObjectOutput out = call.getOutputStream();
	    out.writeObject(arg1);
	} catch (java.io.IOException ex) {
	    throw new MarshalException("error marshalling arguments", ex);
	}
	ref.invoke(call);
	try {
	    HttpResponseData __result;
	    java.io.ObjectInput in = call.getInputStream();
	    __result = (HttpResponseData)in.readObject();
	    return __result;
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("error unmarshalling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("error unmarshalling return", ex);
	} finally {
	    // Released in finally even when the reply cannot be read, as in the wrapped methods.
	    ref.done(call);
	}
    }
    
    /**
     * Sends one String with no reply; index 14 in the operations table.
     */
    public void removeDownloadFileName(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this,
				$method_removeDownloadFileName_14,
				new Object[] { arg1 }, 1194489669625189804L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 14, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same shape as processHttpRequest, but routed to renderWindows by Method field 15 or index
     * 15.
     */
    public HttpResponseData renderWindows(HttpRequestData arg1)
	throws Exception, RemoteException {
	if (useNewInvoke) {
	    return (HttpResponseData)ref.invoke(this, $method_renderWindows_15, new Object[] { arg1 }, 1143306858190123159L);
	}
	RemoteCall call
	    = ref.newCall(this, operations, 15, 5772200008087513248L);
	try {
	    java.io.ObjectOutput out = call.getOutputStream();
	    out.writeObject(arg1);
	} catch (java.io.IOException ex) {
	    throw new MarshalException("error marshalling arguments", ex);
	}
	ref.invoke(call);
	try {
	    HttpResponseData __result;
	    java.io.ObjectInput in = call.getInputStream();
	    __result = (HttpResponseData)in.readObject();
	    return __result;
	} catch (java.io.IOException ex) {
	    throw new UnmarshalException("error unmarshalling return", ex);
	} catch (java.lang.ClassNotFoundException ex) {
	    throw new UnmarshalException("error unmarshalling return", ex);
	} finally {
	    ref.done(call);
	}
    }
    
    /**
     * Declares AjaxSwingException, yet the body only rethrows RuntimeException and RemoteException
     * directly; every other checked exception goes to the UnexpectedException clause.
     */
    public void runApp(boolean arg1)
	throws AjaxSwingException, RemoteException {
	try {
	    if (useNewInvoke) {
		// The boolean travels as a Boolean constant on the new path and as a single boolean via
		// writeBoolean on the old path.
		ref.invoke(this, $method_runApp_16,
				new Object[] {
				    arg1 ? Boolean.TRUE : Boolean.FALSE
				}, 8566356081180082259L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 16, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeBoolean(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Sends a String the remote side keeps; null is written as a null reference on either path.
     */
    public void setBrowserLocale(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this,
				$method_setBrowserLocale_17,
				new Object[] { arg1 }, -6214669336794443672L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 17, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Same one-String, no-reply pattern as setBrowserLocale, using index 18.
     */
    public void setExitPage(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setExitPage_18,
				new Object[] { arg1 }, 5893944314848569878L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 18, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The calibration data goes as one String argument at index 19, unlike getFontCalibrationData,
     * which sends three separate values.
     */
    public void setFontCalibrationData(String arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this,
				$method_setFontCalibrationData_19,
				new Object[] { arg1 }, 4594941953789179174L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 19, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * The long argument is boxed into a new Long for the new path and written with writeLong on
     * the old path; the value itself is not checked here, so zero or negative values are sent as
     * given.
     */
    public void setSessionTimeout(long arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setSessionTimeout_20,
				new Object[] { new Long(arg1) }, -7327599846405859388L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 20, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeLong(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Boolean argument handled like runApp: boxed to a constant on the new path, writeBoolean on
     * the old path, at index 21.
     */
    public void setShouldChangeSessionId(boolean arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this,
				$method_setShouldChangeSessionId_21,
				new Object[] {
				    arg1 ? Boolean.TRUE : Boolean.FALSE
				}, 6040966130797744174L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 21, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeBoolean(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Locale is sent as an object; the remote side receives its own deserialized copy.
     */
    public void setUserLocale(Locale arg1)
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_setUserLocale_22,
				new Object[] { arg1 }, -2071518911393836618L);
		
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 22, 5772200008087513248L);
	    try {
		java.io.ObjectOutput out
		    = call.getOutputStream();
		out.writeObject(arg1);
	    } catch (java.io.IOException ex) {
		throw new MarshalException("error marshalling arguments", ex);
	    }
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * Reads back a primitive boolean: unboxed from Boolean on the new path, readBoolean on the old
     * one, at index 23.
     */
    public boolean shouldChangeSessionId()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		Object __ret = ref.invoke(this,
						 $method_shouldChangeSessionId_23,
						 null, 945525113839292142L);
		
		return (((Boolean)__ret).booleanValue());
	    }
	    RemoteCall call = ref.newCall(this, operations, 23, 5772200008087513248L);
	    ref.invoke(call);
	    try {
		boolean __result;
		java.io.ObjectInput in = call.getInputStream();
		__result = in.readBoolean();
		return __result;
	    } catch (java.io.IOException ex) {
		throw new UnmarshalException("error unmarshalling return", ex);
	    } finally {
		ref.done(call);
	    }
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
    
    /**
     * No arguments and no reply: the call is opened, invoked and released; index 24 is the last
     * entry in the operations table.
     */
    public void shutdown()
	throws RemoteException {
	try {
	    if (useNewInvoke) {
		ref.invoke(this, $method_shutdown_24, null, -7207851917985848402L);
		return;
	    }
	    RemoteCall call = ref.newCall(this, operations, 24, 5772200008087513248L);
	    ref.invoke(call);
	    ref.done(call);
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (RemoteException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UnexpectedException("undeclared checked exception", ex);
	}
    }
}
