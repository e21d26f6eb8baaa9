package com.raldemex.services.scenario.gui;

import java.util.ResourceBundle;

import javax.swing.JFrame;

/**
 * The main window of the scenario GUI. For now it supplies the texts of the GUI and the dialog
 * used to edit an instance.
 */
public class MainFrame
	extends JFrame
{
	/**
	 * The texts of the GUI, from MainFrame.properties beside this class.
	 */
	private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(MainFrame.class.getName());

	/**
	 * @return the texts of the GUI
	 */
	public static ResourceBundle getResources()
	{
		return RESOURCES;
	}

	/**
	 * @return a new dialog, owned by this frame, for creating or editing an instance
	 */
	public CreateEditDialog getCreateEditDialog()
	{
		return new CreateEditDialog(this);
	}
}
