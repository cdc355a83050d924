package org.weltebex.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a pending student entry. SerializedName maps the JSON keys, so "invited_by" fills
 * invitedBy. A missing key leaves the strings null and the booleans false.
 */
public class PendingStudentItem {
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("invited_by")
    @Expose
    private String invitedBy;
    @SerializedName("blocked")
    @Expose
    private boolean blocked;
    @SerializedName("pending")
    @Expose
    private boolean pending;

    /**
     *
     * @return
     * The email
     */
    public String getEmail() {
        return email;
    }

    /**
     *
     * @param email
     * The email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     *
     * @return
     * The invitedBy
     */
    public String getInvitedBy() {
        return invitedBy;
    }

    /**
     *
     * @param invitedBy
     * The invited_by
     */
    public void setInvitedBy(String invitedBy) {
        this.invitedBy = invitedBy;
    }

    /**
     *
     * @return
     * The blocked
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     *
     * @param blocked
     * The blocked
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     *
     * @return
     * The pending
     */
    public boolean isPending() {
        return pending;
    }

    /**
     *
     * @param pending
     * The pending
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

}
