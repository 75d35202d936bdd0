package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.util.IRunnableWith;

import org.json.JSONObject;

/**
 * Interface for third party providers that wish to support the embedding of
 * analytics commands within @BoltScript blocks.
 */
public interface ThirdPartyScriptActionHandler {

    /**
     * Called by the application in response to an analytics command found in a
     * @BoltScript block.  The keys in the array will be the same as those found
     * in the @BoltScript record, and will match the @InternalTriggerType fields.
     * The "action" key determines the type of event; all other fields will be
     * additional properties associated with this event.
     *
     * @param json - Contains the key/value pairs listed in the @BoltScript record
     * @param callback - An optional handler for the called method to confirm that the callback has been successfully processed.
     * @return Whether this handler is viable; if false the event will be forwarded
     * onto the default handler instead.
     */
    public boolean runScriptAction(JSONObject json, IRunnableWith<String> callback);
}
