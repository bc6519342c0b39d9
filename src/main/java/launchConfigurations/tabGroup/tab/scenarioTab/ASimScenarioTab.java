/*
 * Scenarios launch tab that hosts the C and Isn sub-tabs inside an SWT TabFolder and passes each
 * launch-configuration call on to both. createControl must run before initializeFrom, performApply
 * or isValid, because createScenarioGroup is where the sub-tab fields and their TabItems are
 * assigned. isValid asks each sub-tab for error text and gives each TabItem the normal or error
 * image. It then reports both texts joined as this tab's error message.
 */
package launchConfigurations.tabGroup.tab.scenarioTab;

import launchConfigurations.tabGroup.ASimLauncherTabGroup;
import launchConfigurations.tabGroup.Messages;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.PlatformUI;

/**
 * The <code>ASimScenarioTab</code> class encapsulates the logic for displaying and controlling
 * options in :
 *<ul>
 * 		<li>ASim scenario group.</li>
 *</ul>
 */
public class ASimScenarioTab extends AbstractLaunchConfigurationTab {

	// Members
	protected ASimLauncherTabGroup asimLauncherTabGroup;


	/**
	 * The TabItem handles are kept so isValid can swap their images. Each is paired with the
	 * sub-tab whose controls live in that item's composite.
	 */
	private TabItem tabScenarioC;
	private ASimScenarioCTab scenarioCTab;
	private TabItem tabScenarioIsn;
	private ASimScenarioIsnTab scenarioIsnTab;
	
	////////////////////////////////////////
	// Constructor.
	public ASimScenarioTab(ASimLauncherTabGroup asimLauncherTabGroup) {
		// The tab group supplies the images for this tab and for both TabItems.
		this.asimLauncherTabGroup = asimLauncherTabGroup;
	}
	
	
	////////////////////////////////////////
	// User interface.
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		// Registers a help context id on the top-level composite.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),"com.calveria.ab.asim.ui.asimconfiguration"); //$NON-NLS-1$
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);
		// The top layout has one column, so the group spans a single column.
		createScenarioGroup(comp, 1);
	}

	public String getName() {
		return Messages.ASimScenarioTab_ScenarioTab;
	}

	public Image getImage() {
		return asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioImage);
	}

	////////////////////////////////////////
	// Process data handling.
	public void initializeFrom(ILaunchConfiguration configuration) {
		// Each sub-tab reads its own distinct attribute keys, so neither call depends on the
		// other.
		scenarioCTab.initializeFrom(configuration);
		scenarioIsnTab.initializeFrom(configuration);
	}
	
	
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		scenarioCTab.performApply(configuration);
		scenarioIsnTab.performApply(configuration);
	}

  public boolean isValid(ILaunchConfiguration config) {

	  // Clearing first means a configuration that has become valid drops the previous error.
	  setErrorMessage(null);
	  setMessage(null);
	  
	  String cError = scenarioCTab.isValid(config);
	  // A null or empty result counts as valid for that sub-tab.
	  if((cError == null)|| cError.isEmpty()) {
		  tabScenarioC.setImage(asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioImage));
	  }else {
		  tabScenarioC.setImage(asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioErrImage));
	  }
	  String isnError = scenarioIsnTab.isValid(config);
	  if((isnError == null)|| isnError.isEmpty()) {
		  tabScenarioIsn.setImage(asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioImage));
	  }else {
		  tabScenarioIsn.setImage(asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioErrImage));
	  }

	  // Null becomes empty before joining. For example, "A" and null give "A", and "A" and "B"
	  // give "AB" with no separator.
	  String error = (cError == null ? "" : cError) + (isnError == null ? "" : isnError);

    // Test tab error
    if ((error != null) && !error.isEmpty()) {
      // Any non-empty combined text shows as the dialog error and marks the tab invalid.
      setErrorMessage(error);      
      return false;
    } 

    return true;
  }
  
  
  public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
	  // Static calls, so defaults can be written even when no sub-tab controls have been built.
	  ASimScenarioCTab.setDefaults(configuration);
	  ASimScenarioIsnTab.setDefaults(configuration);
	  
  }

  
  /**
   * Launch Dialog error message refresh.
   */
  @Override
 public void updateLaunchConfigurationDialog() {

    // Only delegates to the inherited dialog refresh.
    super.updateLaunchConfigurationDialog();
  }

	
	////////////////////////////////////////
	// Scenario tabs.
	private void createScenarioGroup(Composite parent, int colSpan) {

		// FILL_BOTH lets the group grow in both directions, and the horizontal span comes from
		// colSpan.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = colSpan;

		GridLayout scenarioLayout = new GridLayout();
		// The same layout object with 8-pixel margins is reused for the group and for both sub-tab
		// composites.
		scenarioLayout.marginHeight = 8;
		scenarioLayout.marginWidth = 8;

		Group scenarioGroup = new Group(parent, SWT.NONE);
		scenarioGroup.setText(Messages.ASimScenarioTab_Scenarios);
		scenarioGroup.setLayout(scenarioLayout);
		scenarioGroup.setLayoutData(gd);

		TabFolder tabFolder = new TabFolder(scenarioGroup, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

		////////////////////////////////////////
		// First item to display.
		this.tabScenarioC = new TabItem(tabFolder, SWT.NONE);
		// Items are shown in creation order, so C is the first page.
		this.tabScenarioC.setText("C Scenarios");
		this.tabScenarioC.setImage(this.asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioImage));

		this.tabScenarioIsn = new TabItem(tabFolder, SWT.NONE);
		this.tabScenarioIsn.setText("Isn Scenarios");
		this.tabScenarioIsn.setImage(this.asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ScenarioImage));
		
		// Each page composite is a child of tabFolder and becomes its TabItem's content through
		// setControl. The sub-tab then builds its controls inside it.
		Composite mainCComp = new Composite(tabFolder, SWT.NONE);
		tabScenarioC.setControl(mainCComp);
		mainCComp.setLayout(scenarioLayout);
		mainCComp.setLayoutData(gd);
		// The field is first assigned here, so the forwarding methods above rely on createControl
		// having run.
		scenarioCTab = new ASimScenarioCTab(this,
				mainCComp);
		
		Composite mainIsnComp = new Composite(tabFolder, SWT.NONE);
		tabScenarioIsn.setControl(mainIsnComp);
		mainIsnComp.setLayout(scenarioLayout);
		mainIsnComp.setLayoutData(gd);
		scenarioIsnTab = new ASimScenarioIsnTab(this,
				mainIsnComp);
		
	}

}
