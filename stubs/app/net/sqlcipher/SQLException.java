/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException (stubs/, see README): the exception type
 * that DbRxJavaManipulator catches when the database cannot be opened.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException(String message) {
        super(message);
    }
}
