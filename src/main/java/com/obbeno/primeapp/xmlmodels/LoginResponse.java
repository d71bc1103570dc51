package com.obbeno.primeapp.xmlmodels;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * Reply to login, signup and resetpasswd: status "success" or "failure" (with a reason), the
 * user's attribute-value pairs and the sessions (peers) of the account on other devices.
 */
@Root(strict = false)
public class LoginResponse {

    public enum FailReason {
        authfailure, serverbusy, serverfailure
    }

    @Attribute
    private String status;

    @Attribute(required = false)
    private String reason;

    @ElementMap(entry = "avp", key = "a", attribute = true, inline = true, required = false)
    private AvpMap<String, String> avpMap = new AvpMap<String, String>();

    @ElementList(entry = "peer", inline = true, required = false)
    private List<Peer> peers;

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public AvpMap<String, String> getAvpMap() {
        return avpMap;
    }

    public List<Peer> getPeers() {
        return peers;
    }
}
