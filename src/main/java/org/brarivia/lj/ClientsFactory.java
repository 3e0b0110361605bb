package org.brarivia.lj;

import android.content.Context;

/**
 * Hands out the clients the app talks to the service through.
 */
public class ClientsFactory {

    /**
     * A new convenient client over the XML-RPC interface; it signs its authenticated calls with the
     * account of the current session.
     */
    public static LJConvenientClient getLJConvenientClient(Context context) {
        return new LJConvenientClient(new LJXMLRPCClient());
    }
}
