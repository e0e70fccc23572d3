// Stand-in for the Cosmic platform: the BOTP link sub-entries ("<entry>_lk") of an entity
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {
    private final List<LinkSetItemElement> items;

    public LinkSetElement(List<LinkSetItemElement> items) {
        this.items = items;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
