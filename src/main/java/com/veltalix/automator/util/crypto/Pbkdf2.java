/*
 * Contract for deriving a key of keyLength from a password, a salt and an iteration count.
 */
package com.veltalix.automator.util.crypto;

public interface Pbkdf2 {
    byte[] generateKey(char password[], byte salt[], int iterationCount, int keyLength);
}
