/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.mivorio.dev850235.app1034170;

public final class UnusedPlaceholder {}
