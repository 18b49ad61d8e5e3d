/*
 * Tests the main window's drop handling using drops faked in code. First, a single file handed
 * over as a Java file list on the split pane opens one dataset. Then a text/uri-list naming two
 * files, dropped on the results table, loads both. The drop helper wraps the data in a one-flavor
 * Transferable and delivers a drop event straight to the component's installed drop target on the
 * event thread. Each check waits for aligned speeds newer than those seen before its drop.
 */
package org.quatabex.util;

import static org.junit.Assert.assertEquals;
import static org.quatabex.GuiTestSupport.*;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import javax.swing.JSplitPane;

import org.junit.Test;
import org.quatabex.data.AlignedSpeeds;
import org.quatabex.gui.MainFrame;

public class FileDropTest {

	@Test
	public void droppedFileOpensAndDroppedUriListOfTwoFilesCompares() throws Exception {
		MainFrame frame = startGui();
		File a = writeSbp(file("drop-a.sbp"), START_MS, 1, twoSpeeds(40, 20, 10));
		File b = writeSbp(file("drop-b.sbp"), START_MS, 2, twoSpeeds(40, 15, 10)); // 2 Hz: no averages offered

		AlignedSpeeds before = frame.getAlignedSpeeds();
		drop(onEdt(() -> find(frame.getContentPane(), JSplitPane.class, s -> true)), DataFlavor.javaFileListFlavor, List.of(a));
		AlignedSpeeds opened = waitForNewData(before);
		assertEquals(1, opened.getNumDatasets());
		assertEquals("drop-a.sbp", opened.speedData[0].getFileName());

		// A Linux file manager sends a text/uri-list; the results table was added after the drop
		// target was set up.
		drop(frame.getResultsTable(), new DataFlavor("text/uri-list;class=java.lang.String"),
				"# from a file manager\r\nfile://" + a.getPath() + "\r\nfile://" + b.getPath() + "\r\n");
		AlignedSpeeds compared = waitForNewData(opened);
		assertEquals(2, compared.getNumDatasets());
		assertEquals("drop-b.sbp", compared.speedData[1].getFileName());
	}

	/** Hands the data to the component's drop target as a drop from another program would. */
	private static void drop(Component target, DataFlavor flavor, Object data) {
		Transferable transferable = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { flavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(flavor);
			}

			public Object getTransferData(DataFlavor f) {
				return data;
			}
		};
		// The component's existing drop target is used, so the test runs whatever drop handling
		// the application installed on it.
		DropTarget dropTarget = target.getDropTarget();
		onEdt(() -> {
			// The event is subclassed so that its transferable and flavor check answer from the
			// fake data, since the context has no real transfer behind it.
			dropTarget.drop(new DropTargetDropEvent(dropTarget.getDropTargetContext(), new Point(5, 5),
					DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
				@Override
				public Transferable getTransferable() {
					return transferable;
				}

				@Override
				public boolean isDataFlavorSupported(DataFlavor f) {
					return transferable.isDataFlavorSupported(f);
				}
			});
			return null;
		});
	}
}
