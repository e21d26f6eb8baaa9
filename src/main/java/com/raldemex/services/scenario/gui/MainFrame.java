/*
 * Shows a Swing window for browsing the correlator's scenarios. main reads the host and port,
 * opens an EventService and a ScenarioService on it, and builds the frame on the event dispatch
 * thread, where refresh fills the definitions list. Selecting a definition subscribes the frame to
 * that definition's added and removed events and lists its instances, and selecting an instance
 * hands it to the InstancePanel. Closing the window destroys the service and disposes the event
 * service.
 */
package com.raldemex.services.scenario.gui;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.services.event.internal.EventService;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.internal.ScenarioService;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The scenario browser: the scenario definitions that the correlator serves, the instances of the
 * selected one, and the selected instance in an InstancePanel.
 */
public class MainFrame
    extends JFrame
{
    /**
     * The texts of the GUI, from MainFrame.properties beside this class.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(MainFrame.class.getName());

    private final ScenarioService service;
    private final DefaultListModel<IScenarioDefinition> definitions = new DefaultListModel<IScenarioDefinition>();
    private final DefaultListModel<IScenarioInstance> instances = new DefaultListModel<IScenarioInstance>();
    private final JList<IScenarioDefinition> definitionsList = new JList<IScenarioDefinition>(definitions);
    private final JList<IScenarioInstance> instancesList = new JList<IScenarioInstance>(instances);
    private final InstancePanel instancePanel = new InstancePanel(this);
    /** The definition whose instances are listed. */
    private IScenarioDefinition shown;
    /** Lists the instances again when one is added or removed. */
    private final PropertyChangeListener instancesListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Definitions fire these events from the thread that applies the correlator's events,
            // not the Swing thread, so relisting is posted to the event dispatch thread before the
            // list models are touched.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    listInstances();
                }
            });
        }
    };

    public MainFrame(ScenarioService service)
    {
        super(RESOURCES.getString("MainFrame.title"));
        this.service = service;
        definitionsList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                // Skips the events sent while a selection is still changing, so showDefinition,
                // which may wait on the correlator, runs once per final choice.
                if (!e.getValueIsAdjusting())
                    showDefinition(definitionsList.getSelectedValue());
            }
        });
        instancesList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                if (!e.getValueIsAdjusting())
                    instancePanel.setInstance(instancesList.getSelectedValue());
            }
        });
        JSplitPane lists = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, titled(definitionsList, "MainFrame.definitionsTitle"),
                titled(instancesList, "MainFrame.instancesTitle"));
        lists.setDividerLocation(150);
        JSplitPane all = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lists, instancePanel);
        // Pixel positions: 150 for the definitions list and 350 for both lists, which leaves the
        // rest of the 800-wide frame to the instance panel.
        all.setDividerLocation(350);
        getContentPane().add(BorderLayout.CENTER, all);
        // Disposing rather than only hiding makes windowClosed fire, which is where main releases
        // the service and the event service.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 450);
    }

    private static JComponent titled(JList<?> list, String titleKey)
    {
        JScrollPane pane = new JScrollPane(list);
        pane.setBorder(BorderFactory.createTitledBorder(RESOURCES.getString(titleKey)));
        return pane;
    }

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

    /**
     * Asks the correlator for its scenario definitions and lists them.
     */
    public void refresh()
    {
        // discover waits for the correlator's answer and throws if it gets none, in which case the
        // list stays empty after the clear.
        definitions.clear();
        for (IScenarioDefinition d : service.discover())
            definitions.addElement(d);
    }

    private void showDefinition(IScenarioDefinition definition)
    {
        // Detaches from the previous definition for every property; otherwise its instance changes
        // would keep relisting a definition that is no longer shown.
        if (shown != null)
            shown.removeListener(instancesListener);
        shown = definition;
        if (shown != null) {
            shown.addListener(IScenarioDefinition.PROPERTY_INSTANCE_ADDED, instancesListener);
            shown.addListener(IScenarioDefinition.PROPERTY_INSTANCE_REMOVED, instancesListener);
            // Asks for instances only the first time; requestInstances sets the status back to
            // NOT_STARTED when its request fails, so reselecting the definition retries.
            if (shown.getDiscoveryStatus() == DiscoveryStatusEnum.NOT_STARTED)
                shown.requestInstances();
        }
        listInstances();
    }

    /** Lists the shown definition's instances, keeping the selection while it exists. */
    private void listInstances()
    {
        // Clearing the model drops the selection, so it is saved first and restored by value; an
        // instance that is no longer listed is not found, and nothing stays selected.
        IScenarioInstance selected = instancesList.getSelectedValue();
        instances.clear();
        if (shown != null)
            for (IScenarioInstance i : shown.getInstances())
                instances.addElement(i);
        instancesList.setSelectedValue(selected, true);
    }

    /**
     * Starts the browser: -n host and -p port of the correlator.
     */
    public static void main(String[] args) throws Exception
    {
        String host = ConnectionConstants.DEFAULT_HOST;
        int port = ConnectionConstants.DEFAULT_PORT;
        // Reads flags in pairs, so a last flag without a value is ignored and an unknown flag
        // skips its following argument; -n myhost -p 1234 sets both, and a non-numeric port makes
        // parseInt throw.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-n"))
                host = args[i + 1];
            else if (args[i].equals("-p"))
                port = Integer.parseInt(args[i + 1]);
        }
        EventService events = new EventService(host, port);
        // Each scenario request waits up to 10000 ms for its response.
        ScenarioService service = new ScenarioService(events, 10000);
        // Polls at most 100 times, every 100 ms, for about 10 seconds, then goes on even if not
        // connected.
        for (int i = 0; i < 100 && !events.isConnected(); i++)
            Thread.sleep(100);
        // invokeAndWait keeps main's thread waiting until the frame is built, refreshed and shown
        // on the event dispatch thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run()
            {
                MainFrame frame = new MainFrame(service);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e)
                    {
                        // The service is destroyed first because it removes its channel and
                        // listener from the event service.
                        service.destroy();
                        events.dispose();
                    }
                });
                frame.refresh();
                frame.setVisible(true);
            }
        });
    }
}
