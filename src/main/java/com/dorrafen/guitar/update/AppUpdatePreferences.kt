/*
 * Holds two read-write Long values; how they persist is left to implementations.
 */
package com.dorrafen.guitar.update

interface AppUpdatePreferences {
    var lastAutomaticCheckMillis: Long
    var highestPromptedVersion: Long
}
