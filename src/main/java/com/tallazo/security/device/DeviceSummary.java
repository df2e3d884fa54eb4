/*
 * A plain record of region, id, summary and extra text, extending NetConnect.ServerErrorMessage.
 */
package com.tallazo.security.device;

import com.tallazo.security.json.NetConnect;

public class DeviceSummary extends NetConnect.ServerErrorMessage {
    public String region = null;
    public String id;
    public String summary;
    public String extra = null;
}
