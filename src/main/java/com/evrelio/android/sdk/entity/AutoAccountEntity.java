/*
 * Specializes BaseEntity with a String type argument and adds no members of its own.
 */
package com.evrelio.android.sdk.entity;

public class AutoAccountEntity extends BaseEntity<String> {
}
