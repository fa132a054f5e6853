/*
 * Declares a class with no fields or methods.
 */
package com.telrevia.cleanup;

public class ParseJustinSOTSPLogs {
}
