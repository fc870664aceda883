/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.ixvito.eip.zk.zul.setting;

public class EditGroupsRelation {
}
