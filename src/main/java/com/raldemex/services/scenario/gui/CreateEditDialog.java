package com.raldemex.services.scenario.gui;

import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InvalidInputParameterException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Modal dialog showing the input parameters of a scenario instance, with their current values in
 * text fields for editing. OK applies the edit and closes it, or shows why the edit was refused;
 * Cancel closes it.
 */
public class CreateEditDialog
    extends JDialog
{
    /**
     * Panel holding one row per input parameter: its name and a text field with its value.
     */
    private final JPanel parametersPanel = new JPanel(new GridBagLayout());

    /**
     * The text field of each input parameter, and the instance being edited.
     */
    private final Map<String, JTextField> fields = new LinkedHashMap<String, JTextField>();
    /**
     * Set by initialize(), which must run before the dialog is shown.
     */
    private IScenarioInstance instance;

    /**
     * Shows why the last edit was refused.
     */
    private final JLabel errorLabel = new JLabel(" ");

    /**
     * Constructs the dialog.
     * @param owner The frame owning this dialog.
     */
    public CreateEditDialog(MainFrame owner)
    {
        // Modal: setVisible(true) blocks the caller until the dialog is closed.
        super(owner, true);

        ActionListener closeListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setVisible(false);
                    }
                };
        // Labels come from the look and feel, matching the option pane's texts.
        JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
        okButton.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        applyEdit();
                    }
                });
        JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        cancelButton.addActionListener(closeListener);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(errorLabel);
        buttonsPanel.add(okButton);
        buttonsPanel.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(BorderLayout.CENTER, new JScrollPane(parametersPanel));
        getContentPane().add(BorderLayout.SOUTH, buttonsPanel);
        // Enter in a field presses OK.
        getRootPane().setDefaultButton(okButton);
    }

    /**
     * Sets the dialog up for an instance: one row per input parameter, with the parameter's
     * current value in a text field.
     * @param instance The instance to edit.
     */
    public void initialize(IScenarioInstance instance)
    {
        this.instance = instance;
        // Cleared so reusing the dialog for another instance does not keep the previous rows.
        fields.clear();
        // A space rather than an empty text keeps the label's height, so the layout does not jump
        // when an error appears.
        errorLabel.setText(" ");
        parametersPanel.removeAll();
        setTitle(instance.getScenarioDefinition().getDisplayName() + " - " + instance.getId());

        // The grid row of the current parameter.
        int i = 0;
        for (String name : instance.getScenarioDefinition().getInputParameterNames())
        {
            JLabel label = new JLabel(name + ":");
            label.setHorizontalAlignment(JLabel.RIGHT);
            parametersPanel.add(label,
                    new GridBagConstraints(0,i, 1,1, 0.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5,5,0,5), 0,0));
            Object value = instance.getValue(name);
            // A null value is shown as an empty field, and applyEdit sends it back as "".
            JTextField field = new JTextField(value == null ? "" : String.valueOf(value), 20);
            fields.put(name, field);
            parametersPanel.add(field,
                    new GridBagConstraints(1,i, 1,1, 1.0,0.0,
                                        GridBagConstraints.CENTER,
                                        GridBagConstraints.HORIZONTAL,
                                        new Insets(5,0,0,5), 0,0));
            i++;
        }
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * Edits the instance with the texts of the fields; the instance checks them against its
     * definition.
     */
    private void applyEdit()
    {
        // Every field is sent as text, changed or not; converting to the parameter types is left
        // to the instance.
        Map<String, Object> inputs = new HashMap<String, Object>();
        for (Map.Entry<String, JTextField> field : fields.entrySet())
            inputs.put(field.getKey(), field.getValue().getText());
        try
        {
            instance.edit(inputs);
            // Closes only when the edit succeeded; on failure the typed values stay for
            // correction.
            setVisible(false);
        }
        catch (InvalidInputParameterException | RuntimeException e)
        {
            // RuntimeException also covers IllegalCallingThreadException, so any refusal keeps the
            // dialog open.
            errorLabel.setText(e.getMessage());
            // Repacked so a longer message fits.
            pack();
        }
    }
}
