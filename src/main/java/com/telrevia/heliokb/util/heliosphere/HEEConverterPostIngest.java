/*
 * Declares an empty public class with no fields or methods.
 */
package com.telrevia.heliokb.util.heliosphere;

public class HEEConverterPostIngest {
}
