/*
 * Implicit-choice list screen whose text entries and command set are replaced wholesale as the
 * midlet moves between its menus.
 */
package de.seldadex.mobcon;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;

public class MobileControlList extends List {

	/**
	 * Commands added by the last setNewCommands call, removed before the next set is added.
	 */
	private Command[] lastCommands;
	
	public MobileControlList(Vector displayEntries, Command[] commands, CommandListener listener) {
		super("", List.IMPLICIT);
		setFitPolicy(TEXT_WRAP_ON);
		if (displayEntries!=null) setNewDisplayEntries(displayEntries);
		if (commands!=null) {
			setNewCommands(commands);
			lastCommands=commands;
		}
		setCommandListener(listener);
	}

	protected void setNewDisplayEntries(Vector displayEntries) {
		// Old entries are cleared first, so an empty vector leaves the list empty.
		deleteAll();
		for (Enumeration entries=displayEntries.elements(); entries.hasMoreElements(); ) {
			// Every element must be a String or the cast throws.
			String entry=(String)entries.nextElement();
			append(entry,null);
		}
	}

	protected void setNewCommands(Command[] commands) {
		if (lastCommands!=null) {
			for (int i=0; i<lastCommands.length; i++) {
				removeCommand(lastCommands[i]);
			}
		}
		for (int i=0; i<commands.length; i++) {
			addCommand(commands[i]);
		}
		lastCommands=commands;
	}

}
