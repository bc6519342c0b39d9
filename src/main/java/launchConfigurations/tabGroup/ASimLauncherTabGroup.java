package launchConfigurations.tabGroup;

import com.calveria.ab.asim.ui.Activator;

import java.util.HashMap;
import java.util.Map;

import launchConfigurations.tabGroup.tab.logTab.ASimLogTab;
import launchConfigurations.tabGroup.tab.mainTab.ASimMainTab;
import launchConfigurations.tabGroup.tab.scenarioTab.ASimScenarioTab;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.graphics.Image;

/**
 * The launcher tab group
 */
public class ASimLauncherTabGroup extends AbstractLaunchConfigurationTabGroup {

	/** Map holding the images used by the tabs */
	protected Map<String, Image> imagesMap;

	/**
	 * getImage reads imagesMap, which exists only once loadImages has run, so images are loaded
	 * before the tabs that receive this group are built.
	 */
	@Override
	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// Load tabs images
		loadImages();
		// Create tabs
		ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] { new ASimMainTab(this),
				new ASimScenarioTab(this), new ASimLogTab(this), new CommonTab() };
		// getMainTab searches this array, so the ASimMainTab placed here is the one it finds.
		setTabs(tabs);
	}

	/**
	 * Runs unloadImages, which needs the map created by createTabs.
	 */
	@Override
	public void dispose() {
		// Un load tabs images
		unloadImages();
	}

	/** Load images */
	protected void loadImages() {
		// Each call makes a fresh map, so images held by a previous map are no longer reachable
		// for unloadImages; load once per dispose.
		imagesMap = new HashMap<String, Image>();
		// Folder
		Image image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_FolderImagePath).createImage();
		// Keys must stay distinct: an image replaced under a repeated key drops out of the map and
		// is never disposed.
		imagesMap.put(Messages.ASimLauncherTabGroup_FolderImage, image);
		// Project
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_ProjectImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_ProjectImage, image);
		// Logger
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_LogImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_LogImage, image);
		// Log directory
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_LogDirectoryImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_LogDirectoryImage, image);
		// Main
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_MainImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_MainImage, image);
		// Source
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_SourceTabImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_SourceTabImage, image);
		// Scenario
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_ScenarioImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_ScenarioImage, image);
		// Scenario in error
		image = Activator.getImageDescriptor(Messages.ASimLauncherTabGroup_ScenarioErrImagePath).createImage();
		imagesMap.put(Messages.ASimLauncherTabGroup_ScenarioErrImage, image);

	}

	/** Unload images */
	protected void unloadImages() {
		// Every image here came from createImage and holds a native handle, so each one must be
		// disposed exactly once.
		for (Image image : imagesMap.values()) {
			image.dispose();
		} // End of for

	}

	/**
	 * Get an image associated to a key
	 * 
	 * @param key
	 *            The key of the associated image to get
	 * @return The image or <code>null</code> if no image found
	 */
	public Image getImage(String key) {
		// Keys are the ...Image fields of Messages, not the ...ImagePath values used to load them.
		return imagesMap.get(key);
	}

	/**
	 * Get the main tab
	 * 
	 * @return the main tab of the launcher tab group
	 */
	public ILaunchConfigurationTab getMainTab() {
	    // Returns the first ASimMainTab in tab order, or null when the group holds none.
	    for (ILaunchConfigurationTab launchTab : getTabs()) {
	        if (launchTab instanceof ASimMainTab) {
	            return launchTab;
	        } // End of if
	    } // End of for
	    return null;
	}

} // End of class ASimLauncherTabGroup
