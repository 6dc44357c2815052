/*
 * One method taking a T, so any one-argument lambda fits it.
 */
package com.veldenix.shared.sam;

/**
 * A single result handed back later. Java, so Kotlin callers may pass lambdas and override it
 * with a nullable argument.
 */
public interface CallbackResult<T> {
    void onResult(T result);
}
