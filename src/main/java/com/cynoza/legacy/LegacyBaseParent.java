package com.cynoza.legacy;

/**
 * Parent of the deprecated LegacyBase; neither has members.
 */
public class LegacyBaseParent {
}
