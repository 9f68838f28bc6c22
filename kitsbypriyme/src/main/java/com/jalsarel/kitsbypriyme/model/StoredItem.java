/*
 * Immutable record pairing a kit item's slot with its stored data string.
 */
package com.jalsarel.kitsbypriyme.model;

public record StoredItem(int slot, String data) {
}
