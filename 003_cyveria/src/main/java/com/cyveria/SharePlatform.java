package com.cyveria;

/**
 * The known share platforms by id (1 to 17): the social action name a campaign gives each, and its
 * Android package. CustomLink has no package and carries its own name instead.
 */
final class SharePlatform {

    private static final String[] NAMES = {"CustomLink", "Facebook", "Twitter", "LinkedIn", "WhatsApp", "Messaging", "Mail",
            "Instagram", "WeChat", "GooglePlus", "GMail", "Pinterest", "HangOuts", "Messenger", "Line", "AppInvite", "InviteContacts"};

    private static final String[] PACKAGES = {"CustomLink", "com.facebook.katana", "com.twitter.android", "com.linkedin.android",
            "com.whatsapp", "com.android.mms", "com.android.email", "com.instagram.android", "com.tencent.mm",
            "com.google.android.apps.plus", "com.google.android.gm", "com.pinterest", "com.google.android.talk",
            "com.facebook.orca", "jp.naver.line.android", "com.facebook.invite", "com.android.contacts"};

    private SharePlatform() {
    }

    /**
     * The id of the platform with this package, or 0 when none has it.
     */
    static int fromName(String packageName) {
        for (int id : RequestIds.copyIds(PACKAGES.length)) {
            if (PACKAGES[RequestIds.toIndex(id)].equalsIgnoreCase(packageName))
                return id;
        }
        return 0;
    }

    /**
     * The social action name of a platform; id 0 has none.
     */
    static String getDisplayName(int id) {
        return id == 0 ? null : NAMES[RequestIds.toIndex(id)];
    }

    static String getPackageName(int id) {
        return id == 0 ? null : PACKAGES[RequestIds.toIndex(id)];
    }
}
