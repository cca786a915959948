/*
 * Client-side RMI stub for JVMProcessRemote: each of its three remote methods forwards the call
 * through the inherited RemoteRef to the remote JVM process. A static initializer checks once
 * whether RemoteRef offers invoke(Remote, Method, Object[], long). If it does, every call goes
 * through that single reflective invoke with a per-method hash. Otherwise calls use the older
 * protocol: open a RemoteCall by operation index, write the arguments, invoke, read any result and
 * call done. The Method and Class fields are filled by that initializer and shared by all
 * instances.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgentRemote;
import com.syveza.ajaxswing.core.JVMProcessRemote;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * JVMProcess Stub class 
 */
public final class JVMProcess_Stub
    extends RemoteStub
    implements JVMProcessRemote, Remote
{

	/**
	 * Order matters: the older protocol selects a method by its index here, 0 for
	 * createClientAgent, 1 for shutdown and 2 for shutdownClientAgent.
	 */
	private static final Operation operations[] = {
        new Operation("com.syveza.ajaxswing.core.ClientAgentRemote createClientAgent(java.lang.String)"),
        new Operation("void shutdown()"),
        new Operation("void shutdownClientAgent(com.syveza.ajaxswing.core.ClientAgentRemote)")
    };

    /**
     * Same value that is passed as the interface hash to each newCall below.
     */
    private static final long interfaceHash = 2624843152635223313L;
    private static final long serialVersionUID = 2L;
    /**
     * Set by the static initializer and read on every call to choose between the two calling
     * protocols.
     */
    private static boolean useNewInvoke;
    private static Method createClientAgentMethod;
    private static Method shutdownMethod;
    private static Method shutdownClientAgentMethod;
    /**
     * Caches for looked-up classes; each ternary in the initializer loads a class only while its
     * field is still null.
     */
    static Class remoteRefClass;
    static Class remoteClass;
    static Class methodClass;
    static Class objectArrayClass;
    static Class jvmProcessRemoteClass;
    static Class stringClass;
    static Class clientAgentRemoteClass;

    static 
    {
        // Looking up RemoteRef.invoke by reflection decides the protocol: if it is absent,
        // getMethod throws NoSuchMethodException and the Method fields below stay unset.
        try
        {
            (remoteRefClass != null ? remoteRefClass : (remoteRefClass = loadClass("java.rmi.server.RemoteRef"))).getMethod("invoke", new Class[] {
                remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote")), methodClass != null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method")), objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;")), Long.TYPE
            });
            useNewInvoke = true;
            createClientAgentMethod = (jvmProcessRemoteClass != null ? jvmProcessRemoteClass : (jvmProcessRemoteClass = loadClass("com.syveza.ajaxswing.core.JVMProcessRemote"))).getMethod("createClientAgent", new Class[] {
                stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))
            });
            shutdownMethod = (jvmProcessRemoteClass != null ? jvmProcessRemoteClass : (jvmProcessRemoteClass = loadClass("com.syveza.ajaxswing.core.JVMProcessRemote"))).getMethod("shutdown", new Class[0]);
            shutdownClientAgentMethod = (jvmProcessRemoteClass != null ? jvmProcessRemoteClass : (jvmProcessRemoteClass = loadClass("com.syveza.ajaxswing.core.JVMProcessRemote"))).getMethod("shutdownClientAgent", new Class[] {
                clientAgentRemoteClass != null ? clientAgentRemoteClass : (clientAgentRemoteClass = loadClass("com.syveza.ajaxswing.core.ClientAgentRemote"))
            });
        }
        catch(NoSuchMethodException nosuchmethodexception)
        {
            // Any NoSuchMethodException in the block sends all calls down the older path,
            // including a failed lookup of a JVMProcessRemote method after the flag was already
            // set true.
            useNewInvoke = false;
        }
    }

    public JVMProcess_Stub()
    {
    }

    public JVMProcess_Stub(RemoteRef remoteref)
    {
        super(remoteref);
    }

    /**
     * Converts ClassNotFoundException to NoClassDefFoundError; thrown inside the static
     * initializer, that error makes the class fail to initialize.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public ClientAgentRemote createClientAgent(String s)
        throws Exception
    {
        // The newer path hands marshalling, transport and unmarshalling to RemoteRef; the long is
        // the method hash that identifies createClientAgent.
        if(useNewInvoke)
            return (ClientAgentRemote)ref.invoke(this, createClientAgentMethod, new Object[] {
                s
            }, 4821128677511536916L);
        RemoteCall remotecall = ref.newCall(this, operations, 0, 2624843152635223313L);
        try
        {
            ObjectOutput objectoutput = remotecall.getOutputStream();
            objectoutput.writeObject(s);
        }
        catch(IOException ioexception)
        {
            throw new MarshalException("error marshalling arguments", ioexception);
        }
        // Sends the call and waits for the reply; a remote exception surfaces here, before the
        // result stream is read.
        ref.invoke(remotecall);
        Object obj;
        try
        {
            ObjectInput objectinput = remotecall.getInputStream();
            obj = (ClientAgentRemote)objectinput.readObject();
        }
        catch(IOException ioexception1)
        {
            throw new UnmarshalException("error unmarshalling return", ioexception1);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new UnmarshalException("error unmarshalling return", classnotfoundexception);
        }
        finally {
            // Releases the call after the return value is read, whether reading succeeded or
            // failed.
            ref.done(remotecall);
        }
        return (ClientAgentRemote)obj;
    }

    @Override
	public void shutdown()
        throws Exception
    {
        if(useNewInvoke)
            ref.invoke(this, shutdownMethod, null, -7207851917985848402L);
        else
        {
            RemoteCall remotecall = ref.newCall(this, operations, 1, 2624843152635223313L);
            ref.invoke(remotecall);
            ref.done(remotecall);
        }
    }

    @Override
	public void shutdownClientAgent(ClientAgentRemote clientagentremote)
        throws Exception
    {
        if(useNewInvoke)
            ref.invoke(this, shutdownClientAgentMethod, new Object[] {
                clientagentremote
            }, 7403388992204682022L);
        else
        {
            RemoteCall remotecall = ref.newCall(this, operations, 2, 2624843152635223313L);
            try
            {
                ObjectOutput objectoutput = remotecall.getOutputStream();
                objectoutput.writeObject(clientagentremote);
            }
            catch(IOException ioexception)
            {
                throw new MarshalException("error marshalling arguments", ioexception);
            }
            ref.invoke(remotecall);
            ref.done(remotecall);
        }
    }

}
