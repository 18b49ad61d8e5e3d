/*
 * Receives the about, preferences, quit, reopen and open-file events forwarded from the Mac
 * proxies.
 */
package org.quatabex.util;

import java.io.File;
import java.util.List;

public interface MacEventHandler
{
	void handlePreferences();
	void handleAbout();
	void handleQuit();
	void handleReOpened();
	void handleOpenFiles(List<File> files);
}
