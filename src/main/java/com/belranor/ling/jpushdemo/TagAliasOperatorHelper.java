package com.belranor.ling.jpushdemo;

import android.content.Context;

import com.belranor.ling.utils.LogUtils;

/**
 * Sets the push alias of this device (the push service sends a store's new-order notices to it).
 * Each request carries a sequence number, logged with it. The push client has no alias call in
 * this build, so the alias set last is kept here.
 */
public class TagAliasOperatorHelper {

    /** Action of a TagAliasBean that sets the alias (or tags). */
    public static final int ACTION_SET = 2;

    /**
     * One helper for the whole app, so the alias set last is shared.
     */
    private static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    /**
     * Held in memory only, so it is gone when the process ends.
     */
    private String alias;

    public static class TagAliasBean {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean bean) {
        if (bean == null) {
            // A null request is ignored without logging.
            return;
        }
        // Only an alias set is kept. Tag actions and other actions are only logged.
        if (bean.action == ACTION_SET && bean.isAliasAction) {
            alias = bean.alias;
            LogUtils.d("push alias set (" + sequence + "): " + alias);
        } else {
            LogUtils.d("push tag/alias action " + bean.action + " not handled (" + sequence + ")");
        }
    }
}
