package com.syveza.ajaxswing.core;

import com.syveza.core.TraceMgr;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;

/**
 * Creates a RMIRegistry that only allows local connections.
 */
public class RestrictedRMIRegistry implements RMIServerSocketFactory,
    RMIClientSocketFactory {
  
  /**
   * Creates a new registry bound to the loopback address
   *
   * @param port the TCP port this registry listen to
   * @return the registry
   * @throws IOException if the Registry doesn't start
   */
  public static Registry createRegistry (int port) throws IOException {
    // One class serves as both factories, so the registry and its clients share the loopback
    // binding.
    RMIClientSocketFactory csf = new RestrictedRMIRegistry();
    RMIServerSocketFactory ssf = new RestrictedRMIRegistry();
    return LocateRegistry.createRegistry(port, csf, ssf);
  }
  
  public ServerSocket createServerSocket (int port) throws IOException {
    // getByName(null) returns the loopback address, so binding there refuses connections from
    // other hosts. A backlog of 0 selects the default.
    InetAddress localhost = InetAddress.getByName(null);
    com.syveza.core.TraceMgr.trace("createServerSocket: " + localhost.getHostAddress() + ":" + port,2);
     return new ServerSocket(port, 0, localhost);
  }

  public Socket createSocket (String host, int port) throws IOException {
    // The host argument is ignored; clients always connect to loopback.
    InetAddress localhost = InetAddress.getByName(null);
    com.syveza.core.TraceMgr.trace("createSocket: " + localhost.getHostAddress() + ":" + port,2);
     return new Socket(localhost, port);
  }
}
