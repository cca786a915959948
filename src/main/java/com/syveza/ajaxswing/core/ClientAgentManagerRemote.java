package com.syveza.ajaxswing.core;

import java.rmi.Remote;

/**
 * Marker interface of ClientAgentManager.
 */
public interface ClientAgentManagerRemote extends Remote {
}
