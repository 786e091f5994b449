package com.rensara.sdk.third.facebook;

/**
 * A Facebook friend: id, name, picture url, whether the friend has the game installed and, for
 * installed friends, the friend's cp uid. Two entries are equal when their Facebook ids are equal.
 */
public class FriendsInfo {

    private String fbId;
    private String fbNickName;
    private String pictureUrl;
    private boolean installApp;
    private String fbFriendsCpUid;

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setFbNickName(String fbNickName) {
        this.fbNickName = fbNickName;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public void setInstallApp(boolean installApp) {
        this.installApp = installApp;
    }

    public void setFbFriendsCpUid(String fbFriendsCpUid) {
        this.fbFriendsCpUid = fbFriendsCpUid;
    }

    /**
     * Only fbId counts, so a set keeps one entry per Facebook id. Two entries that both lack an id
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FriendsInfo)) {
            return false;
        }
        FriendsInfo other = (FriendsInfo) o;
        return fbId == null ? other.fbId == null : fbId.equals(other.fbId);
    }

    /**
     * Must stay consistent with equals: it is built from fbId alone, and is 0 when fbId is null.
     */
    @Override
    public int hashCode() {
        return fbId == null ? 0 : fbId.hashCode();
    }
}
