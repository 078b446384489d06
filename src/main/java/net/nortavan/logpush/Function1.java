/*
 * A one-argument function; the SDK passes task callbacks as these.
 */
package net.nortavan.logpush;

interface Function1<A, R> {
    R apply(A a);
}
