// Stand-in for JMessage (cn.jpush.im.android.api.model.UserInfo): a chat account as the app sees it.
// Changes made here stay local until JMessageClient.updateMyInfo / updateUserAvatar.
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfo {
    private final long userID;
    private final String userName;
    private final String appKey;
    private String nickname;
    private File avatarFile;
    private final Map<String, String> extras = new HashMap<>();

    /**
     * Holds only nickname here; JMessage's Field also lists other profile items such as gender,
     * signature and region.
     */
    public enum Field {
        nickname
    }

    UserInfo(long userID, String userName, String appKey) {
        this.userID = userID;
        this.userName = userName;
        this.appKey = appKey;
    }

    UserInfo copy() {
        UserInfo c = new UserInfo(userID, userName, appKey);
        c.nickname = nickname;
        c.avatarFile = avatarFile;
        c.extras.putAll(extras);
        return c;
    }

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public File getAvatarFile() {
        return avatarFile;
    }

    void setAvatarFile(File avatarFile) {
        this.avatarFile = avatarFile;
    }

    public void setUserExtras(String key, String value) {
        extras.put(key, value);
    }
}
