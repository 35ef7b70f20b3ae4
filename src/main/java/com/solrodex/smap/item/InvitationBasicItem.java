/*
 * Holds an int named invite and two lists of still items, a primary and a secondary list. Each
 * list is read back with an empty-list fallback, and Serializable lets the item and its lists be
 * passed together.
 */
package com.solrodex.smap.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"serial"})
public final class InvitationBasicItem implements Serializable {

    private int invite;

    /** スチルアイテムリスト(1つ目) */
    private List<InvitationBasicStillItem> primaryStills;

    /** スチルアイテムリスト(2つ目) */
    private List<InvitationBasicStillItem> secondaryStills;

    public int getInvite() {
        return invite;
    }

    public void setInvite(int invite) {
        this.invite = invite;
    }

    public void setPrimaryStills(List<InvitationBasicStillItem> primaryStills) {
        this.primaryStills = primaryStills;
    }

    public List<InvitationBasicStillItem> getPrimaryStills() {
        // A null list yields a new empty list on each call that is not stored, so adding to it
        // changes nothing in this item.
        return (primaryStills == null ? new ArrayList<InvitationBasicStillItem>() : primaryStills);
    }

    public void setSecondaryStills(List<InvitationBasicStillItem> secondaryStills) {
        this.secondaryStills = secondaryStills;
    }

    public List<InvitationBasicStillItem> getSecondaryStills() {
        return (secondaryStills == null ? new ArrayList<InvitationBasicStillItem>() : secondaryStills);
    }

    @Override
    public String toString() {
        // Prints only invite; neither still list appears in the output.
        return new StringBuilder().append("InvitationBasicItem ").append("[mInvite=")
                .append(invite).append("]").toString();
    }

}
