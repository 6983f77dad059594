/*
 * Empty marker interface that declares no members or behavior.
 */
package com.cisco.uc;

public interface Mention {
}
