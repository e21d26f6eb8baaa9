/*
 * Shows one scenario instance in Swing: its definition's display name, id, owner and state, plus a
 * row for each input and output parameter with its current value. setInstance moves two
 * subscriptions from the old instance to the new one. The panel listens to the instance itself,
 * and propertyChange rewrites the matching value label through the two name-to-label maps. An
 * inner listener on the definition's state-change event recolours the state label and toggles the
 * edit button. refresh rebuilds all rows and maps after each switch, and the buttons either open
 * the frame's create/edit dialog or delete the shown instance.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.util.GUINumberHelper;
import com.raldemex.util.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.ColorUIResource;

/**
 * Panel to display information about an instance.
 */
public class InstancePanel
    extends JPanel
    implements PropertyChangeListener
{
    /**
     * A logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(InstancePanel.class);
    /**
     * Tooltip texts that setInstance, refresh and the state listener pick between. Each is read
     * from the MainFrame resource bundle as a field initializer, before the constructor body runs,
     * so the bundle must be reachable when a panel is built.
     */
    private final String EDIT_FAILED_ENDED_DISABLED = MainFrame.getResources().getString("InstancePanel.editDisabledForFailedEndedToolTip");
    private final String EDIT_DISABLED = MainFrame.getResources().getString("InstancePanel.editDisabledToolTip");
    private final String EDIT_INSTANCE = MainFrame.getResources().getString("InstancePanel.editInstanceToolTip");
    private final String DELETE_INSTANCE = MainFrame.getResources().getString("InstancePanel.deleteInstanceInstanceToolTip");
    private final String DELETE_INSTANCE_DISABLED = MainFrame.getResources().getString("InstancePanel.deleteDisabledToolTip");

    
    /**
     * The instance we're displaying details for.
     */
    private IScenarioInstance instance;
    /**
     * Reference to the main dialog.
     */
    private MainFrame frame;

    /**
     * Delete button.
     */
    private JButton deleteButton = new JButton();
    /**
     * Edit button.
     */
    private JButton editButton = new JButton();
    /**
     * Label displaying the instance state.
     */
    private JLabel instanceStateValueLabel = new JLabel();
    /**
     * Label displaying the scenario title.
     */
    private JLabel scenarioNameValueLabel = new JLabel();
    /**
     * Label displaying the instance id.
     */
    private JLabel instanceIdValueLabel = new JLabel();
    /**
     * Label displaying the instance owner.
     */
    private JLabel instanceOwnerValueLabel = new JLabel();
    /**
     * Panel displaying the instance inputs.
     */
    private JPanel instanceInputsPanel = new JPanel();
    /**
     * Panel displaying the instance outputs.
     */
    private JPanel instanceOutputsPanel = new JPanel();
    /**
     * Mapping between parameter names and labels for values.
     */
    private final Map<String, JLabel> inputLabelMap = new HashMap<String, JLabel>();
    /**
     * Mapping between parameter names and labels for values.
     */
    private final Map<String, JLabel> outputLabelMap = new HashMap<String, JLabel>();
    /**
     * listener for state change property.
     */
    private final PropertyChangeListener instanceStateChangeListener;

    /**
     * Color for text of failed or ended states.
     */
    private static final ColorUIResource RED_LOW_MEDIUM = new ColorUIResource(0xBE, 0x70, 0x70);

    /**
     * Color for text of active states.
     */
    private static final ColorUIResource GREEN_LOW_DARK = new ColorUIResource(0x4b, 0x94, 0x4b);

    /**
     * Constructs the instance panel.
     * @param aFrame Parent MainFrame of this panel.
     */
    public InstancePanel(MainFrame aFrame)
    {
        LOGGER.debug("InstancePanel.<init>(MainFrame) - Creating instance panel...");

        // Kept only for the edit handler, which asks the frame for its shared create/edit dialog.
        frame = aFrame;

        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        // The detail grid sits inside a scroll pane, so a long parameter list scrolls instead of
        // being clipped. The buttons panel is added to SOUTH outside the scroll pane, so it stays
        // visible while the details scroll.
        JScrollPane mainScrollPane = new JScrollPane(mainPanel, 
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(BorderLayout.CENTER, mainScrollPane);

        JPanel buttonsPanel = new JPanel();
        add(BorderLayout.SOUTH, buttonsPanel);

        // Main Panel.

        mainPanel.setLayout(new GridBagLayout());
        // The main panel is opaque white. The inputs and outputs panels below are made non-opaque
        // so this white shows through them.
        mainPanel.setOpaque(true);
        mainPanel.setBackground(Color.white);

        JLabel scenarioNameLegendLabel = new JLabel();
        scenarioNameLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.scenarioNameLabel"));
        scenarioNameLegendLabel.setHorizontalAlignment(JLabel.RIGHT);

        JLabel instanceIdLegendLabel = new JLabel();
        instanceIdLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.instanceIdLabel"));
        instanceIdLegendLabel.setHorizontalAlignment(JLabel.RIGHT);

        JLabel instanceOwnerLegendLabel = new JLabel();
        instanceOwnerLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.ownerLabel"));
        instanceOwnerLegendLabel.setHorizontalAlignment(JLabel.RIGHT);

        JLabel instanceStateLegendLabel = new JLabel();
        instanceStateLegendLabel.setText(MainFrame.getResources().getString("Instancepanel.stateLabel"));
        instanceStateLegendLabel.setHorizontalAlignment(JLabel.RIGHT);

        // Only the titled border and layout are set here. The rows inside are added later by
        // refresh, once an instance is known.
        instanceInputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("Instancepanel.inputsTitledBorder")));
        instanceInputsPanel.setLayout(new GridBagLayout());
        instanceInputsPanel.setOpaque(false);

        instanceOutputsPanel.setBorder(new TitledBorder(MainFrame.getResources().getString("Instancepanel.outputsTitledBorder")));
        instanceOutputsPanel.setLayout(new GridBagLayout());
        instanceOutputsPanel.setOpaque(false);

        editButton.setText(MainFrame.getResources().getString("Instancepanel.editButtonLabel"));
        editButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        handle_EditButtonPressed();
                    } 
                }); 
        deleteButton.setText(MainFrame.getResources().getString("Instancepanel.deleteButtonLabel"));
        deleteButton.setToolTipText(DELETE_INSTANCE);
        deleteButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        handle_DeleteButtonPressed();
                    }
                });
        // Both buttons stay disabled until an instance is shown.
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        // Both buttons get the same preferred size: the edit button's height and the wider of the
        // two widths. For example, if edit prefers 60 px and delete 75 px, both become 75 px wide,
        // so the pair lines up whatever the localized labels are.
        Dimension d = editButton.getPreferredSize();
        d.width = Math.max(d.width, deleteButton.getPreferredSize().width);
        editButton.setPreferredSize(d);
        deleteButton.setPreferredSize(d);

        // Buttons panel.
        buttonsPanel.setLayout(new GridBagLayout());
        buttonsPanel.setOpaque(true);
        buttonsPanel.setBackground(new Color(0xfa, 0xfa, 0xfa));

        // The edit button has weightx 1.0 and the delete button 0.0, so the spare width goes to
        // the edit cell. With the SOUTHEAST anchor this pushes both buttons against the right
        // edge, with delete rightmost.
        buttonsPanel.add(editButton, 
                new GridBagConstraints(0,0, 1,1, 1.0,1.0, 
                                    GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 
                                    new Insets(5,0,5,5), 0,0));
        buttonsPanel.add(deleteButton, 
                new GridBagConstraints(1,0, 1,1, 0.0,1.0, 
                                    GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, 
                                    new Insets(5,0,5,5), 0,0));

        // Rows 0 to 3 are legend/value pairs. The legend column has weightx 0 and the value column
        // weightx 1, so any extra width goes to the values.
        mainPanel.add(scenarioNameLegendLabel, 
            new GridBagConstraints(0,0, 1,1, 0.0,1.0, 
                                 GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                 new Insets(0,5,5,5), 0,0));
        mainPanel.add(scenarioNameValueLabel, 
            new GridBagConstraints(1,0, 1,1, 1.0,1.0, 
                                 GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                 new Insets(0,0,5,5), 0,0));
        
        mainPanel.add(instanceIdLegendLabel, 
                new GridBagConstraints(0,1, 1,1, 0.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,5,5,5), 0,0));
        mainPanel.add(instanceIdValueLabel, 
                new GridBagConstraints(1,1, 1,1, 1.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,0,5,5), 0,0));
        
        mainPanel.add(instanceOwnerLegendLabel, 
                new GridBagConstraints(0,2, 1,1, 0.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,5,5,5), 0,0));
        mainPanel.add(instanceOwnerValueLabel, 
                new GridBagConstraints(1,2, 1,1, 1.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,0,5,5), 0,0));

        mainPanel.add(instanceStateLegendLabel, 
                new GridBagConstraints(0,3, 1,1, 0.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,5,5,5), 0,0));
        mainPanel.add(instanceStateValueLabel, 
                new GridBagConstraints(1,3, 1,1, 1.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(0,0,5,5), 0,0));

        // The inputs panel spans both columns in row 4, and the outputs panel spans them in row 5.
        mainPanel.add(instanceInputsPanel, 
                new GridBagConstraints(0,4, 2,1, 1.0,1.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(5,5,5,5), 0,0));
        // The outputs row has weighty 1000 while rows 0 to 4 have 1.0 each. Spare height is split
        // by these weights, so about 1000/1005 of it goes to the last row. Since everything is
        // anchored NORTH and fills only horizontally, the content stays packed at the top.
        mainPanel.add(instanceOutputsPanel, 
                new GridBagConstraints(0,5, 2,1, 1.0,1000.0, 
                                    GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                                    new Insets(5,5,5,5), 0,0));

        // Registered on the scenario definition for PROPERTY_INSTANCE_STATE_CHANGE only, by
        // setInstance. The event's new value is cast to the instance whose state changed.
        this.instanceStateChangeListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // state notifications are handled one at a time
                synchronized (InstancePanel.this) {
                    // update the text label for the new instance state
                    final IScenarioInstance instance = (IScenarioInstance) evt.getNewValue();
                    // The definition reports every instance's state; only the shown one's counts.
                    if (instance != InstancePanel.this.instance)
                        return;
                    // Same rule as in refresh. A state other than ENDED or FAILED shows green,
                    // with edit enabled unless the definition is read-only. ENDED or FAILED shows
                    // red, with edit disabled whatever the read-only flag. For example, a running
                    // instance of a writable definition that moves to FAILED turns red and loses
                    // its edit button. The delete button is not touched here.
                    if (instance.getState() != InstanceStateEnum.ENDED_STATE && instance.getState() != InstanceStateEnum.FAILED_STATE) {
                        instanceStateValueLabel.setForeground(GREEN_LOW_DARK);
                        if (instance.getScenarioDefinition().isReadOnly()) {
                            editButton.setEnabled(false);
                            editButton.setToolTipText(EDIT_DISABLED);
                        } else {
                            editButton.setEnabled(true);
                            editButton.setToolTipText(EDIT_INSTANCE);
                        }
                    } else {
                        instanceStateValueLabel.setForeground(RED_LOW_MEDIUM);
                        editButton.setEnabled(false);
                        editButton.setToolTipText(EDIT_FAILED_ENDED_DISABLED);
                    }
                    // The label text is the state enum's toString, so display wording comes from
                    // InstanceStateEnum rather than the resource bundle.
                    instanceStateValueLabel.setText(instance.getState().toString());
                }
            }
        };
        LOGGER.debug("InstancePanel.<init>(MainFrame) - done.");
    }

    /**
     * Set the instance for which this panel will show information.
     * @param newInstance The instance who's information will be displayed.
     */
    public void setInstance(IScenarioInstance newInstance)
    {
        // Passing the instance already shown does nothing. This avoids registering listeners twice
        // and rebuilding the rows for no change.
        if (instance != newInstance)
        {
            if (instance != null)
            {
                // The old instance's value listener and its definition's state listener are
                // removed before the field changes. The panel must remove the same two listeners
                // it added, with the same property name for the state listener.
                instance.removeListener(this);
                instance.getScenarioDefinition().removeListener(IScenarioDefinition.PROPERTY_INSTANCE_STATE_CHANGE, instanceStateChangeListener);
            }
            instance = newInstance;
            if (instance != null)
            {
                // From here on, value changes of this instance arrive in propertyChange.
                instance.addListener(this);
                // A read-only definition disables both buttons and sets their disabled tooltips.
                // refresh, called below, then recomputes the edit button from the state as well,
                // while delete keeps what is set here.
                if (instance.getScenarioDefinition().isReadOnly())
                {
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    
                    editButton.setToolTipText(EDIT_DISABLED);
                    deleteButton.setToolTipText(DELETE_INSTANCE_DISABLED);
                }
                else
                {
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    
                    editButton.setToolTipText(EDIT_INSTANCE);
                    deleteButton.setToolTipText(DELETE_INSTANCE);
                }
                // The state listener is added after the buttons are set up, and on the definition
                // rather than the instance. It therefore receives every instance's state changes
                // and filters them itself.
                instance.getScenarioDefinition().addListener(IScenarioDefinition.PROPERTY_INSTANCE_STATE_CHANGE, instanceStateChangeListener);
            }
            // Refresh also runs when the new instance is null, and then it blanks the labels and
            // disables both buttons.
            refresh();
        }
    }

    /**
     * Called when an input or output value changes.
     * @param evt Information about the property change.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // The property name is taken to be a parameter name and looked up in both maps. A name
        // found in neither map, such as one from a parameter removed by the latest refresh, is
        // ignored. A name present in both maps updates both labels.
        String parameter = evt.getPropertyName();
        JLabel label = inputLabelMap.get(parameter);

        if (label != null)
            label.setText(valueToString(evt.getNewValue()));

        label = outputLabelMap.get(parameter);
        if (label != null)
            label.setText(valueToString(evt.getNewValue()));
    }

    /**
     * Handles a press of the edit Button.
     */
    private void handle_EditButtonPressed()
    {
        // The dialog is initialized with the current instance before it is shown. dispose runs as
        // soon as setVisible returns.
        CreateEditDialog dialog = frame.getCreateEditDialog();
        dialog.initialize(instance);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Handles a press of the delete Button.
     */
    private void handle_DeleteButtonPressed()
    {
        // The panel's own listener and the state listener are detached before delete() is called
        // on the instance.
        instance.removeListener(this);
        instance.getScenarioDefinition().removeListener(instanceStateChangeListener);
        instance.delete();
    }

    /**
     * Clear all input and output label components and recreate
     * for the current instance.
     */
    private void refresh()
    {
        // The maps are cleared together with the panels. This stops propertyChange from writing
        // into labels of the previous instance that are no longer displayed.
        inputLabelMap.clear();
        outputLabelMap.clear();
        instanceInputsPanel.removeAll();
        instanceOutputsPanel.removeAll();

        // With no instance, the text labels are blanked and both buttons disabled. The tooltips
        // and the state label's colour keep their last values.
        if (instance == null)
        {
            scenarioNameValueLabel.setText("");
            instanceIdValueLabel.setText("");
            instanceOwnerValueLabel.setText("");
            
            instanceStateValueLabel.setText("");
            editButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else
        {
            scenarioNameValueLabel.setText(instance.getScenarioDefinition().getDisplayName());
            // The id is converted with toString, so this branch expects getId() to be non-null.
            instanceIdValueLabel.setText(instance.getId().toString());
            instanceOwnerValueLabel.setText(instance.getOwner());

            // Active versus ENDED/FAILED colouring and edit enablement, mirroring the state
            // listener so a fresh display and a later state change agree.
            if (instance.getState() != InstanceStateEnum.ENDED_STATE && instance.getState() != InstanceStateEnum.FAILED_STATE) {
                instanceStateValueLabel.setForeground(GREEN_LOW_DARK);
                if (instance.getScenarioDefinition().isReadOnly()) {
                    editButton.setEnabled(false);
                    editButton.setToolTipText(EDIT_DISABLED);
                } else {
                    editButton.setEnabled(true);
                    editButton.setToolTipText(EDIT_INSTANCE);
                }
            } else {
                instanceStateValueLabel.setForeground(RED_LOW_MEDIUM);
                editButton.setEnabled(false);
                editButton.setToolTipText(EDIT_FAILED_ENDED_DISABLED);
            }
            instanceStateValueLabel.setText(instance.getState().toString());

            // Inputs
            Set<String> names = instance.getScenarioDefinition().getInputParameterNames();

            String inputName = null;

            // i is the grid row inside the inputs panel. Each parameter takes one row: its name
            // with a trailing colon, right-aligned in column 0, and its formatted value in column
            // 1. Rows follow the iteration order of the set returned by the definition.
            int i = 0;
            for (Iterator<String> inputNamesIter = names.iterator(); inputNamesIter.hasNext(); )
            {
                inputName = inputNamesIter.next();
                JLabel label = new JLabel(inputName + ":");
                label.setHorizontalAlignment(JLabel.RIGHT);
                instanceInputsPanel.add(label,
                        new GridBagConstraints(0,i, 1,1, 1.0,0.0,
                                            GridBagConstraints.CENTER,
                                            GridBagConstraints.HORIZONTAL,
                                            new Insets(5,5,0,5), 0,0));
                label = new JLabel(valueToString(instance.getValue(inputName)));
                instanceInputsPanel.add(label,
                            new GridBagConstraints(1,i, 1,1, 1.0,0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5,0,0,5), 0,0));
                // Only the value label is kept, keyed by parameter name, so propertyChange can
                // rewrite it in place.
                inputLabelMap.put(inputName, label);
                i++;
            }

            // Outputs
            names = instance.getScenarioDefinition().getOutputParameterNames();

            String outputName = null;

            // The row counter restarts at 0 because outputs are laid out in their own panel with a
            // separate grid.
            i = 0;
            for (Iterator<String> outputNamesIter = names.iterator(); outputNamesIter.hasNext(); )
            {
                outputName = outputNamesIter.next();
                JLabel label = new JLabel(outputName + ":");
                label.setHorizontalAlignment(JLabel.RIGHT);
                instanceOutputsPanel.add(label,
                            new GridBagConstraints(0,i, 1,1, 1.0,0.0,
                                                GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL,
                                                new Insets(5,5,0,5), 0,0));
                label = new JLabel(valueToString(instance.getValue(outputName)));
                instanceOutputsPanel.add(label,
                                new GridBagConstraints(1,i, 1,1, 1.0,0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(5,0,0,5), 0,0));
                // Output value labels go into their own map. propertyChange checks this map after
                // the inputs map.
                outputLabelMap.put(outputName, label);
                i++;
            }
        }
        // Components were removed and added, so revalidate is needed for the layout to be
        // recomputed before the repaint.
        revalidate();
        repaint();
    }

    /**
     * Converts a value into a string to be used for display purposes.
     * @param value The value to convert.
     * @return The value as a string.
     */
    protected String valueToString(Object value)
    {
        // Doubles are formatted by GUINumberHelper. Longs use a MessageFormat pattern with
        // grouping and optional fraction digits; a long has no fraction, so 1234567L prints with
        // grouping only, as 1,234,567 in a locale using commas. Any other value goes through
        // String.valueOf, so null displays as "null".
        if (value instanceof Double)
        {
            return GUINumberHelper.formatNumber((Double)value);
        }
        else if (value instanceof Long)
        {
        	return MessageFormat.format("{0,number,###,##0.########}", value);
        }
        else
            return String.valueOf(value);
    }

}
