/*
 * Window-count setting tab that uses only the inherited user id and DAO setup.
 */
package com.ixvito.eip.zk.zul.home;

public class UserSettingWinCountTabDiv extends UserSettingTabDiv{
}
