/*
 * Deprecated class that adds no members to LegacyBaseParent.
 */
package com.cynoza.legacy;

@Deprecated
public class LegacyBase extends LegacyBaseParent {


}
