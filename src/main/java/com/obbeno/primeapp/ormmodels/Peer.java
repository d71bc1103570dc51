package com.obbeno.primeapp.ormmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Another device signed in to the same account, kept in the user's "peers" collection.
 */
@DatabaseTable
public class Peer {

    @DatabaseField(id = true)
    String sid;
    @DatabaseField
    String dev;
    @DatabaseField
    Long since;
    @DatabaseField(foreign = true)
    User user;

    public static Peer buildPeerFromXmlModel(com.obbeno.primeapp.xmlmodels.Peer xmlPeer) {
        Peer peer = new Peer();
        peer.sid = xmlPeer.getSid();
        peer.dev = xmlPeer.getDev();
        peer.since = xmlPeer.getSince();
        return peer;
    }
}
