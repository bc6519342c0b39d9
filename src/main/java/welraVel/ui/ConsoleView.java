/*
 * Builds an Eclipse view that shows a titled console in a StyledText and routes every keystroke
 * and the workbench Paste command to a console dispatcher. The setup builds a command line and an
 * evaluator over an SWT console interface, then a dispatcher over both, then a controller over the
 * dispatcher and the display. The controller is handed back to the evaluator. The controller is
 * stopped when the view is disposed.
 */
package welraVel.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

import welraVel.CommonKey;
import welraVel.IConsoleDispatcher;
import welraVel.IConsoleInterface;
import welraVel.consoleController.WelraVelController;
import welraVel.impl.CommandLine;
import welraVel.impl.CommandLineEvaluator;
import welraVel.impl.ConsoleDispatcher;
import welraVel.swt.SWTConsoleInterface;

public class ConsoleView extends ViewPart {

	protected StyledText	text;
    protected Label       	consoleTitle;
	/**
	 * Assigned only inside the try block of createPartControl, and used by the paste action and
	 * the key listener.
	 */
	protected IConsoleDispatcher consoleDispatcher;
	protected WelraVelController welraVelController;

    public void createPartControl(Composite parent) {

        // Lay out the parent in a single column without margins
        GridLayout parentLayout = new GridLayout(1, true);
        parentLayout.marginHeight = 0;
        parentLayout.marginWidth = 0;
        parentLayout.verticalSpacing = 0;
        parent.setLayout(parentLayout);

        // add label
        consoleTitle = new Label(parent, SWT.NONE);
		consoleTitle.setText("Windows Console");

        // Now our output
        text                = new StyledText(parent, SWT.MULTI
        											| SWT.BORDER
        											| SWT.V_SCROLL
        											| SWT.H_SCROLL);
        text.setLayoutData(new GridData(GridData.FILL_BOTH));

        // And register as global
        IActionBars actionBars = getViewSite().getActionBars();
        IAction pasteAction = new Action("Paste") {
			public void run() {
				// Passes a NUL character with CommonKey.past, since a paste carries no typed key.
				consoleDispatcher.processInput('\0', CommonKey.past);
			}
		};
		// Using the workbench's global paste id lets the standard Paste command reach this action
		// while the view is active.
		pasteAction.setId(ActionFactory.PASTE.getId());
		pasteAction.setEnabled(true);
		// add the action as a global handler
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(),
				pasteAction);

        //Passes title and text to console SWT interface
        IConsoleInterface consoleInterface = new SWTConsoleInterface(consoleTitle,text);
		CommandLine cmd = new CommandLine(consoleInterface);
		try {
			// The evaluator exists before the controller, so it gets the controller afterwards
			// through initProcessController.
			CommandLineEvaluator commandLineEvaluator = new CommandLineEvaluator(consoleInterface);
			consoleDispatcher =new ConsoleDispatcher(commandLineEvaluator,cmd);
			// The cast requires the dispatcher built just above to be a ConsoleDispatcher.
			welraVelController = new WelraVelController((ConsoleDispatcher)consoleDispatcher,text.getDisplay());
			commandLineEvaluator.initProcessController(welraVelController);

			// Every key goes to the dispatcher; the text widget never handles it itself
			text.addVerifyKeyListener(new VerifyKeyListener() {
				public void verifyKey(VerifyEvent e) {
					consoleDispatcher.keyPressed(
							e.stateMask, e.keyCode, e.character);
					// Cancelling the event keeps StyledText from inserting the key itself.
					e.doit=false;
				}
			});
		} catch (Exception e){
			// Setup failures are only printed, which leaves the label and text without the key
			// listener.
			e.printStackTrace();
		}
    }

    /**
     * Focus on the text widget lets keystrokes reach the verify listener.
     */
    public void setFocus() {
    	text.setFocus();
    }

    /**
     * Stops the controller before the part's own disposal runs.
     */
    public void dispose() {

    	//Stops the windows console
    	welraVelController.quitWelraVel();
    	super.dispose();

    }

}
