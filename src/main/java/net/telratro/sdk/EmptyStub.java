/*
 * Declares an empty final class with no members.
 */
package net.telratro.sdk;

public final class EmptyStub {}
