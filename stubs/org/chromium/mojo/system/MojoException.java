/*
 * Stand-in for Mojo's MojoException: the error that a broken Mojo connection reports.
 */
package org.chromium.mojo.system;

public class MojoException extends RuntimeException {
    public MojoException(String message) {
        super(message);
    }
}
