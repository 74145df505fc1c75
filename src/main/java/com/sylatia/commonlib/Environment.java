/*
 * Chooses the status server's path segment: the lowercased constant name, as in /test/status.
 */
package com.sylatia.commonlib;

public enum Environment {
    PRODUCTION,
    TEST
}
