/*
 * RMI skeleton that dispatches incoming remote calls to a JVMProcess for three operations.
 * dispatch first settles the operation number. A negative number is resolved from the per-method
 * hash; otherwise the interface hash is checked. It then reads the arguments from the call's input
 * stream and releases that stream. After that it invokes the matching JVMProcess method and opens
 * the result stream for a normal return. I/O and class-loading failures while reading arguments
 * become UnmarshalException, and I/O failures while writing results become MarshalException.
 * Exceptions thrown by the JVMProcess methods themselves pass out of dispatch unchanged.
 */
package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgentRemote;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

// Pre-generated RMI skeleton for JVMProcess.

public final class JVMProcess_Skel implements Skeleton
{
    /**
     * The array order fixes the operation numbers used by the switch in dispatch: 0
     * createClientAgent, 1 shutdown, 2 shutdownClientAgent.
     */
    private static final Operation[] operations = {
        new Operation("com.syveza.ajaxswing.core.ClientAgentRemote createClientAgent(java.lang.String)"),
        new Operation("void shutdown()"),
        new Operation("void shutdownClientAgent(com.syveza.ajaxswing.core.ClientAgentRemote)")
    };
   
    /**
     * The same value is checked in dispatch whenever a call arrives with a non-negative operation
     * number.
     */
    private static final long interfaceHash = 2624843152635223313L;

    public Operation[] getOperations() {
        // Returns a clone, so callers cannot replace entries in the shared static array.
        return (Operation[]) operations.clone();
    }
    
    public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
    throws Exception
    {
        // A negative opnum means the method is identified by its hash; each known hash maps to its
        // index in operations, and an unknown hash is rejected.
        if (opnum < 0) {
            if (hash == 4821128677511536916L)
                {
                    opnum = 0;
                }
            else if (hash == -7207851917985848402L)
                {
                    opnum = 1;
                }
            else if (hash == 7403388992204682022L)
	    {
		opnum = 2;
	    }
            else
                {
                    throw new UnmarshalException("invalid method hash");
                }
        } else {
            if (hash != 2624843152635223313L)
                throw new SkeletonMismatchException("interface hash mismatch");
        }

        JVMProcess server = (JVMProcess) obj;
        switch (opnum) {
        case 0: // createClientAgent(String)
            {
                String $param_String_1;
                try {
                    ObjectInput in = call.getInputStream();
                    $param_String_1 = (String)in.readObject();
                } catch (java.io.IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    // Released in finally, so the input is freed even when reading fails, and
                    // always before the server method runs.
                    call.releaseInputStream();
                }

                ClientAgentRemote $result = server.createClientAgent($param_String_1);
                try {
                    // Passing true marks a normal return, and the agent reference is then written
                    // as the result.
                    ObjectOutput out = call.getResultStream(true);
                    out.writeObject($result);
                } catch (java.io.IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
        case 1: // shutdown()
            {
                try {
                    // With no arguments there is nothing to read; the try only ensures the input
                    // stream is released.
                    ;
                } finally {
                    call.releaseInputStream();
                }

                // JVMProcess.shutdown ends in System.exit, so the result stream below is reached
                // only if that call returns.
                server.shutdown();
                try {
                    ;
                    // A void method still opens the result stream to signal a normal return, with
                    // nothing written to it.
                    call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }
            
        case 2: // shutdownClientAgent(ClientAgentRemote)
            {
                ClientAgentRemote $param_ClientAgentRemote_1;
                try {
                    ObjectInput in = call.getInputStream();
                    $param_ClientAgentRemote_1 = (ClientAgentRemote)in.readObject();
                } catch (java.io.IOException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } catch (java.lang.ClassNotFoundException e) {
                    throw new UnmarshalException("error unmarshalling arguments", e);
                } finally {
                    call.releaseInputStream();
                }

                server.shutdownClientAgent($param_ClientAgentRemote_1);
                try {
                    ;
                    call.getResultStream(true);
                } catch (java.io.IOException e) {
                    throw new MarshalException("error marshalling return", e);
                }
                break;
            }

        default:
            // Reached when a non-negative opnum passed the interface-hash check but is not 0, 1 or
            // 2.
            throw new UnmarshalException("invalid method number");
        }
    }
    
}
