package org.quatabex.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.quatabex.GPS_Speedreader;

/**
 * Lets files be dropped on a component, for example from a file manager, and hands them to a
 * listener. Takes a Java file list as well as the text/uri-list that Linux file managers send.
 * With recursive set, children added to the component later also take drops. A drop target set
 * here replaces the one a TransferHandler installs, so a child's TransferHandler no longer
 * receives drops; its copy and paste are not affected.
 */
public class FileDrop
{
	/** Called with the files of each drop. */
	public interface Listener
	{
		void filesDropped(File[] files);
	}

	private static final DataFlavor URI_LIST_FLAVOR = new DataFlavor("text/uri-list;class=java.lang.String", "URI list");

	private final Listener listener;
	private final DropListener dropListener = new DropListener();
	private final ContainerAdapter childAddedListener = new ContainerAdapter()
	{
		@Override
		public void componentAdded(ContainerEvent e)
		{
			makeDropTarget(e.getChild(), true);
		}
	};

	public FileDrop(Component component, boolean recursive, Listener listener)
	{
		this.listener = listener;
		makeDropTarget(component, recursive);
	}

	private void makeDropTarget(Component component, boolean recursive)
	{
		new DropTarget(component, dropListener);
		if (recursive && component instanceof Container)
		{
			Container container = (Container) component;
			// Removed first, so a component that is added again does not get a second listener.
			container.removeContainerListener(childAddedListener);
			container.addContainerListener(childAddedListener);
			for (Component child : container.getComponents())
				makeDropTarget(child, true);
		}
	}

	/**
	 * Lines starting with '#' are comments, and URIs other than file: ones are skipped.
	 */
	private static List<File> filesFromUriList(String uriList) throws Exception
	{
		List<File> files = new ArrayList<File>();
		for (String line : uriList.split("\r?\n"))
		{
			line = line.trim();
			if (line.startsWith("file:"))
				files.add(new File(new URI(line)));
		}
		return files;
	}

	private class DropListener extends DropTargetAdapter
	{
		@Override
		@SuppressWarnings("unchecked")
		public void drop(DropTargetDropEvent event)
		{
			List<File> files;
			try
			{
				Transferable transferable = event.getTransferable();
				if (event.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					event.acceptDrop(DnDConstants.ACTION_COPY);
					files = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
				}
				else if (event.isDataFlavorSupported(URI_LIST_FLAVOR))
				{
					event.acceptDrop(DnDConstants.ACTION_COPY);
					files = filesFromUriList((String) transferable.getTransferData(URI_LIST_FLAVOR));
				}
				else
				{
					event.rejectDrop();
					return;
				}
				// Completed before the files are handled, so the file manager is not kept waiting
				// while they are read.
				event.dropComplete(true);
			}
			catch (Exception e)
			{
				event.dropComplete(false);
				GPS_Speedreader.handleException(e);
				return;
			}
			// A uri-list without file: URIs, such as a web link, gives no files.
			if (!files.isEmpty())
				listener.filesDropped(files.toArray(new File[0]));
		}
	}
}
