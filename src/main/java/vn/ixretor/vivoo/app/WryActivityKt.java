/*
 * Declares an empty final class with no fields or methods.
 */
package vn.ixretor.vivoo.app;

public final class WryActivityKt {
}
