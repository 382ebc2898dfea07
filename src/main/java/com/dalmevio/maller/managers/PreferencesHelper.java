/*
 * Declares an empty class with no fields or methods.
 */
package com.dalmevio.maller.managers;

public class PreferencesHelper {
}
