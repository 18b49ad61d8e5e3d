/*
 * A popup menu that adds nothing to DefaultPopupMenu's items.
 */
package org.quatabex.gui.actions;

public class AlignedSpeedsPopupMenu extends DefaultPopupMenu {
}
