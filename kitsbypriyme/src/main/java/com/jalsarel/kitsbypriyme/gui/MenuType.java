/*
 * Lists the six kinds of menu a MenuHolder can carry.
 */
package com.jalsarel.kitsbypriyme.gui;

public enum MenuType {
    MAIN,
    ADMIN,
    PREVIEW,
    CONFIRM_DELETE,
    EDITOR,
    SORT
}
