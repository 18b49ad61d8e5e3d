/*
 * Abstract layered panel that is given aligned speed data and told which row range to display.
 */
package org.quatabex.data;

import org.quatabex.gui.TwoLayeredPane;

public abstract class GraphPanel extends TwoLayeredPane {
    
    public abstract void setData(AlignedSpeeds speeds);

    public abstract void showRows(int startRow, int endRow);
}
