/*
 * Declares an empty public final class with no members or behaviour.
 */
package ru.zennoza.study;

public final class MainActivity$$ExternalSyntheticBackport0 {}
