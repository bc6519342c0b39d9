/*
 * Holds one shared set of SWT images, created from plugin icon files and looked up by a string
 * key. loadImages must run first: it builds the map, and until then getImage and unloadImages
 * would throw a NullPointerException on the null map. unloadImages disposes each image that
 * loadImages created. getImage only reads the map and never creates an image.
 */
package elnonex.imageManager.common;

import com.calveria.ab.asim.ui.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

/**
 * This class is an image manager.
 * It centralizes all images loaded for ElnoNex
 * 
 */
public class ImageManager
{
	/**
	 * Single shared instance. The private constructor stops other classes from making their own,
	 * so every caller sees the same map.
	 */
	public static final ImageManager eINSTANCE = new ImageManager();
	/**
	 * Maps a key to the image made from one icon file. It is null until loadImages runs, and then
	 * holds 27 entries.
	 */
	private Map<String, Image> imagesMap;
	
	/**
	 * Private Constructor for singleton pattern
	 */
	private ImageManager()
	{

	}

	/**
	 * Load all images
	 */
	public void loadImages()
	{
		// Built anew on every call, replacing any earlier map with one that holds just the entries
		// put below.
		imagesMap = new HashMap<String, Image>();
		Image image;

		// Define all images
		// ===== Error ===== //
		image = Activator.getImageDescriptor("icons/elnonex/Error.gif").createImage();
		// Each createImage call allocates an operating-system image that stays alive until
		// unloadImages disposes it. Keys are the icon name plus the suffix Image, so ErrorImage
		// comes from Error.gif.
		imagesMap.put("ErrorImage", image);

		// ===== Warning ===== //
		image = Activator.getImageDescriptor("icons/elnonex/Warning.gif").createImage();
		imagesMap.put("WarningImage", image);

		// ===== Failure ===== //
		image = Activator.getImageDescriptor("icons/elnonex/Failure.gif").createImage();
		imagesMap.put("FailureImage", image);

		// ===== Success ===== //
		image = Activator.getImageDescriptor("icons/elnonex/Success.gif").createImage();
		imagesMap.put("SuccessImage", image);

		// ===== TestError ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TestError.gif").createImage();
		imagesMap.put("TestErrorImage", image);

		// ===== TestWarning ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TestWarning.gif").createImage();
		imagesMap.put("TestWarningImage", image);

		// ===== TestOk ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TestOk.gif").createImage();
		imagesMap.put("TestOkImage", image);

		// ===== TestFailure ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TestFailure.gif").createImage();
		imagesMap.put("TestFailureImage", image);

		// ===== Test ===== //
		image = Activator.getImageDescriptor("icons/elnonex/Test.gif").createImage();
		imagesMap.put("TestImage", image);

		// ===== TSuiteError ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TSuiteError.gif").createImage();
		imagesMap.put("TSuiteErrorImage", image);

		// ===== TSuiteWarning ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TSuiteWarning.gif").createImage();
		imagesMap.put("TSuiteWarningImage", image);

		// ===== TSuiteFailure ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TSuiteFailure.gif").createImage();
		imagesMap.put("TSuiteFailureImage", image);

		// ===== TSuiteOk ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TSuiteOk.gif").createImage();
		imagesMap.put("TSuiteOkImage", image);

		// ===== TSuite ===== //
		image = Activator.getImageDescriptor("icons/elnonex/TSuite.gif").createImage();
		imagesMap.put("TSuiteImage", image);

		// ===== ElnoNex ===== //
		image = Activator.getImageDescriptor("icons/elnonex/ElnoNex.gif").createImage();
		imagesMap.put("ElnoNexImage", image);

		// ===== ElnoNexError ===== //
		image = Activator.getImageDescriptor("icons/elnonex/ElnoNexError.gif").createImage();
		imagesMap.put("ElnoNexErrorImage", image);

		// ===== ElnoNexWarning ===== //
		image = Activator.getImageDescriptor("icons/elnonex/ElnoNexWarning.gif").createImage();
		imagesMap.put("ElnoNexWarningImage", image);

		// ===== ElnoNexSuccess ===== //
		image = Activator.getImageDescriptor("icons/elnonex/ElnoNexSuccess.gif").createImage();
		imagesMap.put("ElnoNexSuccessImage", image);

		// ===== ElnoNexP1 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP1.gif").createImage();
		// From here on the keys do not follow the file names: ElnoNexP1.gif through ElnoNexP9.gif
		// are stored as ASimUnitPrgssImage1 through ASimUnitPrgssImage9, so callers must ask for
		// those keys.
		imagesMap.put("ASimUnitPrgssImage1", image);

		// ===== ElnoNexP2 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP2.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage2", image);

		// ===== ElnoNexP3 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP3.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage3", image);

		// ===== ElnoNexP4 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP4.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage4", image);

		// ===== ElnoNexP5 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP5.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage5", image);

		// ===== ElnoNexP6 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP6.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage6", image);

		// ===== ElnoNexP7 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP7.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage7", image);

		// ===== ElnoNexP8 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP8.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage8", image);

		// ===== ElnoNexP9 ===== //
		image = Activator.getImageDescriptor("icons/elnonex/prgss/ElnoNexP9.gif").createImage();
		imagesMap.put("ASimUnitPrgssImage9", image);
	}

	/**
	 * Unload all images
	 */
	public void unloadImages()
	{
		// Dispose all images link at the map
		for (Image image : imagesMap.values())
		{
			// Disposing frees the native resource, but the entries stay in the map, so these
			// images must not be drawn after this call.
			image.dispose();
		}
	}

	/**
	 * Get the image named with imageName parameter
	 * @param imageName image name
	 * @return image
	 */
	public Image getImage(String imageName)
	{
		// Returns null for any key that loadImages did not put, such as a misspelt name or the
		// file name of a progress image.
		return imagesMap.get(imageName);
	}
}
