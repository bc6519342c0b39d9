/*
 * Small SWT window that connects to a simulation server over HTTP and shows its time and data
 * values live. A toggle action on the URL field creates a ClientSocket, fetches the id-to-name map
 * and builds one read-only field per data item. Toggling again drops the client and disposes those
 * fields. A timer runnable on the display re-polls time and values every 200 ms while connected
 * and reschedules itself in every case. init must run before open, because the shell is built
 * there.
 */
package com.calveria.cb;

import com.calveria.swt.actions.Action;
import com.calveria.swt.dialogs.CompositeField;
import com.calveria.swt.dialogs.HLine;
import com.calveria.swt.dialogs.IField;
import com.calveria.swt.dialogs.TextField;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Test {
	private ClientSocket cs;
	private Map<Integer, String> dataIds;
	private String url;
	private TextField timeField;
	private Map<Integer, TextField> idField = new HashMap<Integer, TextField>();
	/**
	 * Redraws whichever field fired a property change, so values set by the timer show on screen.
	 */
	private final PropertyChangeListener fieldListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
        	if(ev.getSource() instanceof IField) {
        		IField field = (IField)ev.getSource();
        		field.refresh(false);
        	}
        }
	};
	private List<Integer> ids;
	private TextField urlField;
    private Display display;
	private final Runnable refreshValuesRunnable = new Runnable()
	{
		public void run()
	    {
            // Being connected only means a client object exists; no request is made to check the
            // server.
            if(isConnected()) {
	            timeField.setDoubleValue(cs.getCurrentTime());
	    		Map<Integer, Object> values = cs.getValues(ids);
	    		// Ids whose value came back null, from an unknown type tag or a failed request,
	    		// keep their previous text.
	    		for(Integer id : idField.keySet()) {
	    			if(values.get(id) != null) {
	    				idField.get(id).setValue(values.get(id).toString());
	    			}
	    		}
            }
            // Rescheduled on every tick, connected or not, so polling resumes as soon as connect
            // succeeds.
            display.timerExec(200, this);
	    }
	};

	public static void main(String[] args) {
		Test test = new Test("http://localhost:3000/");
		test.init();
		test.open();
	}

	private Shell shell;
	private Composite simulationFieldComposite;

	public Test(String url) {
		this.url = url;
	}//end of constructor

	public synchronized boolean isConnected() {
		if(cs != null) {
			return true;
		}
		return false;
	}//end of method

	public void connect() {
		// Repeated connects are ignored, so the field set is built once per connection.
		if(isConnected()) return;
		cs = new ClientSocket(url);
		// The id map is read once per connection; if the server is unreachable the map is empty
		// and the window shows only the time field while still counting as connected.
		dataIds = cs.getDataIds();
		createSimulationFields();
	}//end of method
	
	public void disconnect() {
		if(!isConnected()) return;
		// Clearing cs makes the timer skip polling from its next tick on.
		cs = null;
		dataIds = null;
		removeSimulationFields();
	}//end of method
	
	private void createActions() {
		urlField = new TextField("URL", url);
        // The URL is editable only while disconnected; the action reapplies this after each
        // toggle.
        urlField.setEnabled(!isConnected());
        urlField.addPropertyChangeListener(new PropertyChangeListener() {
        	@Override
			public void propertyChange(PropertyChangeEvent evt) {
        		// Keeps url in step with the field so the next connect uses the edited address.
        		url = urlField.getValue();
			}
        });
        
        Action action = new Action.Stub("Connect", null, Action.TOGGLE | Action.ALWAYS_ENABLED) {
        	public String getLabel() {
        		return "Connected";
        	}
        	public boolean getBooleanState() {
        		return isConnected();
        	}
        	public void run() {
        		if(isConnected()) {
        			disconnect();
        		} else {
        			connect();
        		}
        		urlField.setEnabled(!isConnected());
        		urlField.refresh(false);
        	}
        };
        
        urlField.addAction(action);
	}//end of method

	private void createShell() {
	    display = new Display();
	    // The first tick is queued before the shell exists; it runs once open starts dispatching
	    // events.
	    display.timerExec(0, refreshValuesRunnable);
	    shell = new Shell(display);

	    shell.setLayout(new GridLayout(1, false));
        Composite fieldComposite = new Composite(shell, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 0;
        fieldComposite.setLayout(layout);
        
        CompositeField urlSection = new CompositeField("Connection to Simulation Server", new IField[] {urlField});
        urlSection.setGroup(true);
        urlSection.createWidgets(fieldComposite);
        urlField.refresh(false);
		
		shell.pack();
	}//end of method

	private void createSimulationFields() {
		timeField = new TextField("Time");
		timeField.setReadOnly(true);
		// Field order follows the map's key order; ids is then copied from idField so each request
		// asks for exactly the displayed ids.
		for(Integer id : dataIds.keySet()) {
			TextField field = new TextField(dataIds.get(id));
			field.setReadOnly(true);
			idField.put(id, field);
		}
		ids = new ArrayList<Integer>(idField.keySet());
		
		simulationFieldComposite = new Composite(shell, SWT.NONE);
		GridLayout layout = new GridLayout();
        layout.numColumns = 4;
        layout.marginWidth = 10;
        layout.horizontalSpacing = 0;
        simulationFieldComposite.setLayout(layout);
		
		timeField.createWidgets(simulationFieldComposite);
		timeField.addPropertyChangeListener(fieldListener);
		new HLine().createWidgets(simulationFieldComposite);
		
		for(TextField field : idField.values()) {
			field.createWidgets(simulationFieldComposite);
			field.addPropertyChangeListener(fieldListener);
		}
		
		shell.layout();
		shell.pack();
	}//end of method

	private void removeSimulationFields() {
		// Listeners are detached and the composite disposed before the maps are cleared, so the
		// next connect starts from an empty idField.
		timeField.removePropertyChangeListener(fieldListener);
		for(TextField field : idField.values()) {
			field.removePropertyChangeListener(fieldListener);
		}
		simulationFieldComposite.dispose();
		shell.layout();
		shell.pack();
		timeField = null;
		idField.clear();
		ids = null;
	}//end of method

	public void init() {
		createActions();
		createShell();
	}//end of method
	
	public void open() {
		shell.open();
        // Dispatches pending events and sleeps when none are queued, until the shell is closed.
        while (!shell.isDisposed()) {
	        if (!display.readAndDispatch()) {
	        	display.sleep();
	        }
	    }
	}//end of method
	
}//end of class
