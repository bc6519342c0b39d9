package actions.common;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import launchConfigurations.openDialog.LaunchConfigurationManager;
import launchConfigurations.tabGroup.ASimLaunchConfigurationDelegate;

import org.artop.ecl.platform.util.PlatformLogUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

import util.common.SystemUtil;

/**
 * Toolbar pulldown that runs ASim launch configurations. It keeps a history of at most five
 * configurations, rebuilt from a persistent property on the workspace root.
 */
public class LaunchConfigurationAction implements IWorkbenchWindowPulldownDelegate2 {

	IProject project;
	protected ILaunchConfiguration[] configurations;
	//histo des 5 derniers launchConfigurations

	private static LaunchConfigurationAction instance = null;
	/**
	 * Static, so forceMenuRefresh can update the button. It holds the workbench proxy last passed
	 * to run or selectionChanged.
	 */
	private static IAction action = null;

	//Permet de rafraichir le menu si besoin.
	public static void forceMenuRefresh(){
		// instance is set only in init, so calls made before the delegate is initialised do
		// nothing.
		if(instance != null){
			//On init les configurations
			instance.initConfigurations();
			//On init le tooltip
			instance.initActionToolTip();
		}
	}

	/**
	 * The action has been activated. The argument of the method represents the 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		// Kept so initActionToolTip can later change the label of this proxy.
		LaunchConfigurationAction.action = action;
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			action.setText("Simulation (no licence)");
			action.setToolTipText("ASim Simulation (no licence)");
			action.setEnabled(false);
			
			SystemUtil.eINSTANCE.openInformationDialog("ASim Licence", "ASim licence is not checked in Licence Manager.\nPlease, check ASim licence to enable ASim features.");
		}else{
			if (configurations!=null){
				//Si le tableau des work configurations n'est pas null , alors le bouton run simual lance le premier.			
				WorkspaceJob job = new WorkspaceJob("ASim Simulation"){
					
					public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
						// Slot 0 holds the first persisted name that still matches an existing
						// configuration.
						configurations[0].launch(ASimLaunchConfigurationDelegate.asimLaunchMode, monitor);
						return Status.OK_STATUS;
					}
				};
				// The workspace root rule makes the launch wait for other jobs holding workspace
				// rules. setUser shows the job to the user with progress.
				job.setRule(ResourcesPlugin.getWorkspace().getRoot());
				job.setUser(true);
				job.schedule();
				
			}
			else{
				//Si le tableau des derniers configurations est nul alors, ouvre la LaunchConfigurationDialog
				LaunchConfigurationManager launchConfigurationManager = new LaunchConfigurationManager();
				// project may be null here when the current selection is not an open ASim project.
				launchConfigurationManager.openRunLaunchConfiguration(project);
			}
		}
	}


	/**
	 * Selection in the workbench 
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Reset on every selection, so an earlier project is never reused. It stays null unless an
		// ASim project is found below.
		project = null;
		
		LaunchConfigurationAction.action = action;
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			action.setEnabled(false);
			action.setText("Simulation (no licence)");
			action.setToolTipText("ASim Simulation (no licence)");
		}else{
			action.setEnabled(true);
			action.setText("Simulation");
			if(configurations != null && configurations.length != 0){
				action.setToolTipText("Run " + configurations[0].getName());
			}else{
				action.setToolTipText("ASim Simulation Configurations...");
			}

			try {
				if (selection instanceof TreeSelection) {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
					if (element instanceof IProject) {
						final IProject localProject = (IProject) element;
						// Closed projects are skipped because nature queries on a closed project
						// throw CoreException.
						if(localProject.isOpen()){
							if (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
									|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) {
								// Either ASim nature is enough. The selected project becomes the
								// default for the configurations dialog.
								project = localProject;									
								
							}
						}
					} else if (element instanceof IResource) {
						IResource resource = (IResource)element;
						IProject localProject = resource.getProject();
						if(localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
								|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")){
							project = localProject;
						}
					}				
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
	}


	/**
	 * Called to dispose this action
	 */
	public void dispose() {
	}


	/**
	 * Constructor
	 */
	public LaunchConfigurationAction() {
	}


	/**
	 * Called to initialize this action delegate
	 */
	public void init(IWorkbenchWindow window) {
		instance = this;
		initConfigurations();
	}

	/*
	 *  (non-Javadoc)
	 * Method declared on IWorkbenchWindowPulldownDelegate.
	 */
	public Menu getMenu(Control parent) {
		Menu menu = createMenu(parent);

		initMenu(menu);

		return menu;
	}

	/*
	 * Create menu
	 */
	private Menu createMenu(Widget parent){
		Menu menu;

		if (parent instanceof Menu) {
			Menu parentMenu = (Menu) parent;
			menu = new Menu(parentMenu);
		} else if (parent instanceof Control) {
			Control parentControl = (Control) parent;
			menu = new Menu(parentControl);
		} else {
			// Only Menu and Control parents get a menu.
			return null;
		}

		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			
			SystemUtil.eINSTANCE.openInformationDialog("ASim Licence", "ASim licence is not checked in Licence Manager.\nPlease, check ASim licence to enable ASim features.");
			
			// Without a licence no menu is built and the caller receives null.
			return null;
		}else{
			fillMenu(menu);
		}
		return menu;
	}

	/*
	 * Fill the menu with items
	 */
	private void fillMenu(Menu menu){
		// The history is reread on every fill, so configurations deleted since the last display no
		// longer appear.
		initConfigurations();
		if(configurations != null){
			for(int i = 0; i< configurations.length; i++){
				final ILaunchConfiguration iLaunchConfiguration = configurations[i];
				// The array always has five slots, and unused slots stay null.
				if(iLaunchConfiguration != null){
					String name = iLaunchConfiguration.getName();
					final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setImage(Activator.getImageDescriptor("icons/launchconfigurations/ASim.gif").createImage()); //$NON-NLS-1$
					// Each item owns its image, disposed with it when the menu is refilled or closed.
					menuItem.addDisposeListener(e -> menuItem.getImage().dispose());
					// The configuration is stored on the item and read back when it is clicked,
					// not captured from the loop.
					menuItem.setData(ILaunchConfiguration.class.getSimpleName(), iLaunchConfiguration);
					menuItem.addSelectionListener(new SelectionListener() {

						public void widgetSelected(SelectionEvent e) {
							Object data = menuItem.getData(ILaunchConfiguration.class.getSimpleName());
							if(data != null){
								final ILaunchConfiguration configuration = (ILaunchConfiguration)data;
								WorkspaceJob job = new WorkspaceJob("ASim Simulation"){
									public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
										configuration.launch(ASimLaunchConfigurationDelegate.asimLaunchMode, monitor);
										return Status.OK_STATUS;
									}
								};
								job.setRule(ResourcesPlugin.getWorkspace().getRoot());
								job.setUser(true);
								job.schedule();
							}
						}
						public void widgetDefaultSelected(SelectionEvent e) {}
					});

					menuItem.setText(name);
				}
			}
		}else{
			// Shown only when the history array is null. A non-null array with all slots null adds
			// no entry.
			final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
			menuItem.setText("No history"); //$NON-NLS-1$
			menuItem.setEnabled(false);
		}


		new MenuItem(menu, SWT.SEPARATOR);


		final MenuItem defaultMenuItem = new MenuItem(menu, SWT.PUSH);
		defaultMenuItem.setText("ASim Simulation Configurations..."); //$NON-NLS-1$
		defaultMenuItem.setImage(Activator.getImageDescriptor("icons/menu/ASimRun.gif").createImage()); //$NON-NLS-1$
		defaultMenuItem.addDisposeListener(e -> defaultMenuItem.getImage().dispose());
		defaultMenuItem.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				LaunchConfigurationManager launchConfigurationManager = new LaunchConfigurationManager();
				// Uses the project kept by the last selectionChanged, which may be null.
				launchConfigurationManager.openRunLaunchConfiguration(project);

			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
	}


	/*
	 * Init all ILaunchConfigurations from the WorkspaceRoot 
	 */
	private void initConfigurations(){
		try {
			//Check if we have persisted launch configurations
			QualifiedName key = new QualifiedName(ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty, ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty);
			String value = ResourcesPlugin.getWorkspace().getRoot().getPersistentProperty(key);

			if(value!= null){					
				// The stored value is a list of configuration names separated by ';'.
				String[] configurationNames = value.split(";");

				ILaunchConfigurationType lcType = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
				ILaunchConfiguration[] allConfigurations = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(lcType);

				int j = 0;
				// A fresh five-slot array on every call. Names after the fifth match are ignored.
				configurations = new ILaunchConfiguration[5];
				//ne conserve que les 5 dernieres configurations
				for (String configurationName : configurationNames) {
					if(j < 5){
						// Per name, so every deleted configuration is removed from the property.
						boolean found = false;
						for (ILaunchConfiguration iLaunchConfiguration : allConfigurations) {
							if(configurationName.equals(iLaunchConfiguration.getName())){
								configurations[j] = iLaunchConfiguration;
								j++;
								found = true;
								break;
							}					
						}
						if(!found){
							//if the configuration is not found, it has been deleted. So, remove in the property.
							String newValue = ResourcesPlugin.getWorkspace().getRoot().getPersistentProperty(key);
							// Only the whole entry is removed. For example, "A;B;C;" without B
							// becomes "A;C;", and "AB;B;" without B becomes "AB;".
							newValue = (";" + newValue).replace(";" + configurationName + ";", ";").substring(1);
							if(newValue.length() == 0){
								// Storing null removes the property once no names remain.
								newValue = null;
							}
							ResourcesPlugin.getWorkspace().getRoot().setPersistentProperty(key, newValue);
						}
					}
				}
				if(j == 0){
					// No name matched. null makes run open the configurations dialog and fillMenu
					// show "No history".
					configurations = null;
				}
			}
		} catch (CoreException e) {
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}
	}

	/**
	 * Update the tooltip text...
	 */
	protected void initActionToolTip(){
		// action stays null until run or selectionChanged has been called once.
		if(action == null){
			return;
		}
		
		//If no licence is available (AB licence managment), it will disable the Launch Configuration Action
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			action.setEnabled(false);
			action.setText("Simulation (no licence)");
			action.setToolTipText("ASim Simulation (no licence)");
		}else{
			action.setEnabled(true);
			action.setText("Simulation");

			if(configurations != null && configurations.length != 0){
				action.setToolTipText("Run " + configurations[0].getName());
			}else{
				action.setToolTipText("ASim Simulation Configurations...");
			}
		}
	}


	/*
	 * Add the History
	 */
	protected void addOrCreateLaunchConfiguration(ILaunchConfiguration data){
		//Si le data est null, on arrête
		if(data == null) return;

		//Si le tableau est null on l'instancie
		if(configurations == null) {
			// A new history is always five slots long, with this entry first. Later additions
			// shift slots 0–3 into 1–4 and drop slot 4. For example, [A,B,C,D,E] plus F gives
			// [F,A,B,C,D].
			configurations = new ILaunchConfiguration[5];
			configurations[0] = data;
			return;
		}


		//On décale 
		System.arraycopy(configurations, 0, configurations, 1, 4);

		//on ajoute le premier
		configurations[0] = data;
	}


	/*
	 * set the ILaunchConfiguration in first
	 */
	protected void modifyOrder(ILaunchConfiguration data, int i) {


		//on décale 
		System.arraycopy(configurations, 0, configurations, 1, i);

		//on ajoute le premier
		configurations[0] = data; 
	}

	/*
	 * Create menu (overload of getMenu(Control parent))
	 */
	public Menu getMenu(Menu parent) {
		Menu menu = createMenu(parent);

		initMenu(menu);

		return menu;
	}

	/**
	 * The items are rebuilt each time the menu opens, so the list follows the current persisted
	 * history.
	 */
	private void initMenu(final Menu menu){
		menu.addMenuListener(new MenuAdapter() {
			/**
			 * @see org.eclipse.swt.events.MenuAdapter#menuShown(org.eclipse.swt.events.MenuEvent)
			 */
			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				MenuItem[] items = m.getItems();
				for (int i = 0; i < items.length; i++) {
					// Old items are disposed first, otherwise fillMenu would append a second copy
					// of every entry.
					items[i].dispose();
				}
				fillMenu(m);
			}
		});
	}
}
