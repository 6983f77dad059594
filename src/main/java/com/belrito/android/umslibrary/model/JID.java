package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class JID implements Serializable {

    private String jid;

    public JID(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JID && (jid == null ? ((JID) o).jid == null : jid.equalsIgnoreCase(((JID) o).jid));
    }

    @Override
    public int hashCode() {
        return jid == null ? 0 : jid.toLowerCase().hashCode();
    }
}
