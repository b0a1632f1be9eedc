/*
 * Enumerates the category, action and label fields, matching the text fields Event holds.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public enum EventFieldType {
    CATEGORY,
    ACTION,
    LABEL
}
