/*
 * Has the same fields and accessors as MtDbMonDetail, as a separate type that adds nothing.
 */
package com.ixvito.eip.bean;

public class MtDbMonDetailRT extends MtDbMonDetail {

}
