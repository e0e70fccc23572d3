// Stand-in for the Cosmic platform: one BOTP link sub-entry; its rows hold <key>_stableid, <key>_sbillid and <key>_sid
package kd.bos.entity;

public class LinkSetItemElement {
    private final String linkEntityKey;

    public LinkSetItemElement(String linkEntityKey) {
        this.linkEntityKey = linkEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
