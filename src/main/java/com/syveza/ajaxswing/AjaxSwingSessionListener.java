package com.syveza.ajaxswing;

import com.syveza.ajaxswing.core.ClientAgentRemote;

/**
 * One listener per JVM is registered through AjaxSwingManager. For each client agent it is called
 * in the order beforeCreate, afterCreate, beforeDestroy, afterDestroy. The second parameter is the
 * ClientAgentRemote itself.
 */
public interface AjaxSwingSessionListener {

    /**
     * This method will be invoked before the Client Agent is created.
     */
    public void beforeCreate();


    /**
     * This method will be invoked after the Client Agent has been created.
     *
     * @param id int
     * @param clientAgent ClientAgentRemote
     */
    public void  afterCreate(int id, ClientAgentRemote clientAgent);

    /**
     * This method will be invoked at the beginning of the shutdown sequence, while the
     * clientAgent is still valid.
     * 
     * @param clientId int
     * @param clientAgent ClientAgentRemote
     */
    public void  beforeDestroy(int clientId, ClientAgentRemote clientAgent);

    /**
     * This method will be invoked at the end of the shutdown sequence, after the client Agent
     * is no longer valid. <code>clientAgent</code> is only passed for informational purposes
     * 
     * @param clientId int
     * @param clientAgent ClientAgentRemote
     */
    public void  afterDestroy(int clientId, ClientAgentRemote clientAgent);

}
