package io.draveza.model;

/**
 * Declares an enum with no constants, so a variable of it can only hold null.
 */
public enum DravezaMetadataKeyType {
}
