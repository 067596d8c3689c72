/*
 * Unchecked exception that carries only a detail message and is visible only within its package.
 */
package com.belranor.ling.cockroach;

final class QuitCockroachException extends RuntimeException {

    public QuitCockroachException(String detailMessage) {
        super(detailMessage);
    }
}
