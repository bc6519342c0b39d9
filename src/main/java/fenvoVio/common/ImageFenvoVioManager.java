/*
 * Loads a fixed set of icons from the UI plugin into a string-keyed map, hands them out by key and
 * disposes them together. loadImages must run before getImage or unloadImages, because the map is
 * only created there. The constructor is private, so eINSTANCE is the only holder.
 */
package fenvoVio.common;

import com.calveria.ab.asim.ui.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;

public class ImageFenvoVioManager {

	public static final ImageFenvoVioManager eINSTANCE = new ImageFenvoVioManager();
	protected Map<String, Image> imagesMap;

	private ImageFenvoVioManager() {
	}

	public void loadImages() {
		imagesMap = new HashMap<String, Image>();

        //The Project image
        Image image = Activator.getImageDescriptor("icons/fenvovio/Project.png").createImage(); 		
        imagesMap.put("ProjectImage", image);
        
        //The Atomic SWC Image
        image = Activator.getImageDescriptor("icons/autosarobj/Atomic.png").createImage();
        imagesMap.put("AtomicComponentTypeImage", image);
        
        //The Calibration SWC Image
        image = Activator.getImageDescriptor("icons/autosarobj/CalibrationParameter.png").createImage();
        imagesMap.put("CalibrationParameterComponentTypeImage", image);
        
        //The Composition SWC Image
        image = Activator.getImageDescriptor("icons/autosarobj/CompositionType.png").createImage();
        imagesMap.put("CompositionTypeImage", image);
        
        //The Sensor/Actuator SWC Image
        image = Activator.getImageDescriptor("icons/autosarobj/SensorActuator.png").createImage();
        imagesMap.put("SensorActuatorComponentTypeImage", image);
        
	}
	
	public void unloadImages() {
		for(Image image : imagesMap.values()) {
            image.dispose();
		}
	}	

	public Image getImage(String key) {
		// Returns null for any key that loadImages did not put, such as a misspelled key.
		return imagesMap.get(key);
	}
	
}
