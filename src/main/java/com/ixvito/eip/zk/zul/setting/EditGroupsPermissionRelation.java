/*
 * Extends EditGroupsRelation without adding any fields or methods of its own.
 */
package com.ixvito.eip.zk.zul.setting;

public class EditGroupsPermissionRelation extends EditGroupsRelation {
}
