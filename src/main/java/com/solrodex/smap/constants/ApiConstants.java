/*
 * Groups constants for API calls in nested holders. The user-sync holder declares no members.
 */
package com.solrodex.smap.constants;

public class ApiConstants {

    /***********************************************************************************************
     * ユーザー同期
     **********************************************************************************************/
    public static final class UserSyncConstants {
    }
}
