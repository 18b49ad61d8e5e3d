package org.quatabex.util;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.quatabex.GPS_Speedreader;
import org.quatabex.data.Util;

/** 
 * Helper methods for use with Apple's Mac OS X
 * Works with Java 8 (com.apple.eawt) and Java 9 and later (java.awt.desktop).
 * All classes are looked up by reflection, so this compiles on any platform.
 */
public class MacApplicationUtils
{
	/**
	 *  JMenuBars in MacOS are weird -- they are _floating_ menu bars, so when
	 *   you show some dialog, you need a frame for the JMenuBar to appear
	 *   on, since the main dashboard might be hidden.
	 * Furthermore, the menu the OS displays is the one that most recently had
	 *  focus, which can be tricky, as clicking on the menu itself takes away the
	 *  focus. But clicking on a jTree in a visible window, or a button in a dialog,
	 *  refocuses and displays the appropriate menu from then on...
	 */
	static private JFrame invisibleFrame = null;
	
	/** 
	 * Puts the menu bar on an invisible, undecorated frame so the menu
	 *  is shown even when no other window is open. Does nothing outside MacOS.
	 */
	static public void setFramelessJMenuBar(JMenuBar menuBar)
	{
		// Off MacOS the call does nothing and no frame is created.
		if( !Util.isMacOS() )
			return;
		// Called for its side effect of creating and showing the frame. Once the MacOS check has
		// passed, invisibleFrame is non-null below.
		getInvisibleFrame(); // need to have the frame to use the menu
		if( !invisibleFrame.isVisible() )
			invisibleFrame.setVisible( true );
		invisibleFrame.setJMenuBar(menuBar);
	}
	
	/**
	 *  Returns the off-screen, undecorated frame used to carry the menu bar,
	 *  creating and showing it if needed. Returns null outside MacOS.
	 */
	static public JFrame getInvisibleFrame()
	{
		if( !Util.isMacOS() )
			return null;
		if( invisibleFrame == null )
		{
			// Created once and reused from then on, so every later call returns this same frame.
			invisibleFrame = new JFrame();
			// Closing must not dispose it, or the menu bar would lose the frame it is shown on.
			invisibleFrame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
			invisibleFrame.setUndecorated(true);
			// Placed far off-screen, with zero size and no decorations, so it counts as a visible
			// window that carries the menu while showing nothing.
			invisibleFrame.setLocation( 10000, 10000 );
			invisibleFrame.setSize( 0, 0 );
		}		
		if( !invisibleFrame.isVisible() )
			invisibleFrame.setVisible( true );
		return invisibleFrame;
	}
	
	static public boolean isJava8OrOlder()
	{
		String javaVersion = System.getProperty("java.version");
		GPS_Speedreader.message("Java version: " + javaVersion );
		// Java 8 and older report versions like "1.8.0_202", which gives true. "11.0.2" gives
		// false, and so does any string starting "1.9".
		if( javaVersion.startsWith("1.9") )
			return false;
		return javaVersion.startsWith("1.");
	}
	
	static public void installMacEventHandlers( MacEventHandler eventHandler )
	{
		// Exactly one of the two APIs is used, chosen only by the reported version string.
		if( isJava8OrOlder() )
			installMacEventHandlersJava8( eventHandler );
		else
			installMacEventHandlersJava9( eventHandler );
	}

	/** 
	 *  This should be called once, at startup. Registers proxies for the about,
	 *  open files and preferences handlers of java.awt.Desktop, which forward
	 *  the events to the given MacEventHandler.
	 */
	static public void installMacEventHandlersJava9( MacEventHandler eventHandler )
	{
		// Any failure jumps to the handler. Registrations made before it stay in place and the
		// later ones are skipped.
		try
		{
			// get the Generic Java "Desktop"'s application object
			Class appClass = Class.forName("java.awt.Desktop");
			Class[] noParameters = new Class[]{};
			Method getDesktopMethod = appClass.getDeclaredMethod("getDesktop", noParameters );
			// getDesktop is static, so the invoke target is null.
			Object desktopObj = getDesktopMethod.invoke( null, (Object[]) null);
			
			// Set the method to migrate the "about" menu item to the mac OS X menubar.
			{
				// The proxy implements the handler interface. Every call on it, whatever the
				// method, goes to the InvocationHandler, which forwards it to eventHandler and
				// returns null.
				Object aboutListener = Proxy.newProxyInstance(
	            		Class.forName("java.awt.desktop.AboutHandler").getClassLoader(),
	            		new Class[] { Class.forName("java.awt.desktop.AboutHandler") }, 
						new AboutListener( eventHandler ));			
				desktopObj.getClass().getMethod("setAboutHandler",
						Class.forName("java.awt.desktop.AboutHandler"))
				.invoke(desktopObj, aboutListener);
			}
			// Set the method that's called when the user drops a file(s) on the application
			{
				Object openFileListener = Proxy.newProxyInstance(
	            		Class.forName("java.awt.desktop.OpenFilesHandler").getClassLoader(),
	            		new Class[] { Class.forName("java.awt.desktop.OpenFilesHandler") }, 
						new OpenFileListener( eventHandler ));			
				desktopObj.getClass().getMethod("setOpenFileHandler",
						Class.forName("java.awt.desktop.OpenFilesHandler"))
				.invoke(desktopObj, openFileListener);
			}
			// set the preferences handler
			{
				Object prefsListener = Proxy.newProxyInstance(
	            		Class.forName("java.awt.desktop.PreferencesHandler").getClassLoader(),
	            		new Class[] { Class.forName("java.awt.desktop.PreferencesHandler") }, 
						new PreferencesListener(eventHandler));			
				desktopObj.getClass().getMethod("setPreferencesHandler", 
						Class.forName("java.awt.desktop.PreferencesHandler"))
						.invoke(desktopObj, prefsListener);
			}
		}
		catch (Exception e)
		{
			GPS_Speedreader.handleException(e);
		}
		
	}
	/** 
	 *  This should be called once, at startup. Adds the preferences menu item and
	 *  registers proxies for the about, preferences, quit, reopen and open files
	 *  handlers of com.apple.eawt.Application, which forward the events to the
	 *  given MacEventHandler.
	 */
	static public void installMacEventHandlersJava8( MacEventHandler eventHandler )
	{
		try
		{
			// get the mac OS X Application object
			Class appClass = Class.forName("com.apple.eawt.Application");
			Class[] noParameters = new Class[]{};
			Method getAppMethod = appClass.getDeclaredMethod("getApplication", noParameters );
			// The preferences item is added before any handler is set. If this lookup or call
			// fails, no handler is registered at all.
			Method addPrefMethod = appClass.getDeclaredMethod("addPreferencesMenuItem", noParameters);
			Object appObj = getAppMethod.invoke( null, (Object[]) null);
			addPrefMethod.invoke(appObj, (Object[]) null);
			
			// Set the method to migrate the "about" menu item to the mac OS X menubar.
			{
				Object aboutListener = Proxy.newProxyInstance(
	            		Class.forName("com.apple.eawt.AboutHandler").getClassLoader(),
	            		new Class[] { Class.forName("com.apple.eawt.AboutHandler") }, 
						new AboutListener( eventHandler ));			
				appObj.getClass().getMethod("setAboutHandler",
						Class.forName("com.apple.eawt.AboutHandler"))
				.invoke(appObj, aboutListener);
			}
			// Set the method that's called to port the preferences pane to the Mac OS X toolbar from its regular place
			{
				Object prefsListener = Proxy.newProxyInstance(
	            		Class.forName("com.apple.eawt.PreferencesHandler").getClassLoader(),
	            		new Class[] { Class.forName("com.apple.eawt.PreferencesHandler") }, 
						new PreferencesListener(eventHandler));			
				appObj.getClass().getMethod("setPreferencesHandler", 
						Class.forName("com.apple.eawt.PreferencesHandler"))
						.invoke(appObj, prefsListener);
			}
			// set Quit handler
			{
				Object quitListener = Proxy.newProxyInstance(
	            		Class.forName("com.apple.eawt.QuitHandler").getClassLoader(),
	            		new Class[] { Class.forName("com.apple.eawt.QuitHandler") }, 
						new QuitListener(eventHandler ));			
				appObj.getClass().getMethod("setQuitHandler", 
						Class.forName("com.apple.eawt.QuitHandler"))
						.invoke(appObj, quitListener);
			}
			{
				// Unlike the others, the reopen listener is added rather than set, through the
				// AppEventListener parameter type.
				Object reopenListener = Proxy.newProxyInstance(
	            		Class.forName("com.apple.eawt.AppReOpenedListener").getClassLoader(),
	            		new Class[] { Class.forName("com.apple.eawt.AppReOpenedListener") }, 
						new AppReOpenedListener(eventHandler ));			
				appObj.getClass().getMethod("addAppEventListener", 
						Class.forName("com.apple.eawt.AppEventListener"))
						.invoke(appObj, reopenListener);
			}
			
			// Set the method that's called when the user drops a file(s) on the application
			{
				Object openFileListener = Proxy.newProxyInstance(
	            		Class.forName("com.apple.eawt.OpenFilesHandler").getClassLoader(),
	            		new Class[] { Class.forName("com.apple.eawt.OpenFilesHandler") }, 
						new OpenFileListener( eventHandler ));			
				appObj.getClass().getMethod("setOpenFileHandler",
						Class.forName("com.apple.eawt.OpenFilesHandler"))
						.invoke(appObj, openFileListener);
			}
		}
		catch (Exception e)
		{
			GPS_Speedreader.handleException(e);
		}
	}
	/**
	 * Forwards every call to handlePreferences and ignores the event argument.
	 */
	static public class PreferencesListener implements InvocationHandler 
	{
		MacEventHandler eventHandler;
		public PreferencesListener(MacEventHandler eventHandler) { this.eventHandler = eventHandler; }
	    public Object invoke(Object proxy, Method method, Object[] args) 
	    {
	    	// is given a com.apple.eawt.PreferencesEvent
	    	eventHandler.handlePreferences();
	    	return null;
	    }
	}
	static public class AboutListener implements InvocationHandler 
	{
		MacEventHandler eventHandler;
		public AboutListener(MacEventHandler eventHandler) { this.eventHandler = eventHandler; }
	    public Object invoke(Object proxy, Method method, Object[] args) 
	    {
	    	eventHandler.handleAbout();
	    	return null;
	    }
	}
	static public class AppReOpenedListener implements InvocationHandler
	{
		MacEventHandler eventHandler;
		public AppReOpenedListener(MacEventHandler eventHandler) { this.eventHandler = eventHandler; }
	    public Object invoke(Object proxy, Method method, Object[] args) 
	    {
			//com.apple.eawt.AppEvent$AppReOpenedEvent 
	    	eventHandler.handleReOpened();
			return null;
		}
	}
	/** 
	 * holds on to the quitResponse of the last quit request, so it can be cancelled
	 */
	static private Object quitResponse;
	
	/**
	 * cancels a quit request, so the OS knows not to quit
	 */
	public static void cancelQuit()
	{
		if( !Util.isMacOS() )
			return;
		// There is nothing to cancel unless a quit request carrying a response has been seen.
		if( quitResponse == null )
			return;
		
		try
		{
			Class[] noparams = new Class[] {};
			Class quitResponseClass = quitResponse.getClass();
			// getDeclaredMethod looks only at the response's own runtime class. Any failure is
			// ignored, and the call then has no effect.
			Method cancelQuit = quitResponseClass.getDeclaredMethod("cancelQuit", noparams );
			cancelQuit.invoke( quitResponse );
		} 
		catch (Exception e) {}
	}
	static public class QuitListener implements InvocationHandler 
	{
		MacEventHandler eventHandler;
		public QuitListener(MacEventHandler eventHandler) { this.eventHandler = eventHandler; }
	    public Object invoke(Object proxy, Method method, Object[] args) 
	    {
	    	// is given a com.apple.eawt.AppEvent$QuitEvent
	    	// and a com.apple.eawt.AppEvent$QuitResponse
	    	quitResponse = args == null || args.length <= 1 ? null : args[1];
	    	// quitResponse is stored before handleQuit runs, so the handler can call cancelQuit
	    	// for this same request. With fewer than two arguments it is cleared to null.
	    	eventHandler.handleQuit();
	    	return null;
	    }
	}
	static public class OpenFileListener implements InvocationHandler 
	{
		MacEventHandler eventHandler;
		public OpenFileListener(MacEventHandler eventHandler) { this.eventHandler = eventHandler; }
	    public Object invoke(Object proxy, Method method, Object[] args) 
	    {
	    	// Any exception, such as an event without getFiles, is reported, and handleOpenFiles
	    	// is not called.
	    	try
	    	{
		    	// is given a com.apple.eawt.AppEvent$OpenFilesEvent
		    	Object openFilesEvent = args[0];
		    	Class[] noparams = new Class[] {};
		    	Method getFilesMethod = openFilesEvent.getClass().getMethod("getFiles", noparams );
		    	// This is an unchecked cast, so the list is passed on as List<File> without its
		    	// elements being checked.
		    	List<File> files = (List<File>) getFilesMethod.invoke(openFilesEvent, (Object[]) null);
		    	eventHandler.handleOpenFiles(files);
	    	}
	    	catch( Exception ex )
	    	{
	    		GPS_Speedreader.handleException(ex);
	    	}
	    	return null;
	    }
	}

}
