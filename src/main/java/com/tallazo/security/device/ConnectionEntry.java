/*
 * A plain record of one DeviceInfo channel-list entry, holding a value and a display label.
 */
package com.tallazo.security.device;

import com.tallazo.security.json.NetConnect;

public class ConnectionEntry extends NetConnect.ServerErrorMessage {
    public String value = null;
    public String label = null;
}
