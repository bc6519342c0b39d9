/*
 * Builds a temporary AUTOSAR 3.x composition around one atomic component. generate first resets
 * the project's ASim_Composition.arxml to an empty model and loads the project. It then creates a
 * composition with copies of the component's ports and one prototype of it, places it in a new
 * package under the file's root, and saves the project. compositionType is set only once all of
 * this has succeeded, so getCompositionType returns null until then.
 */
package core.autosar30.configuration.model;

import autosar3x.autosartoplevelstructure.AUTOSAR;
import autosar3x.genericstructure.infrastructure.arpackage.ARPackage;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.components.PortPrototype;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.composition.ComponentPrototype;
import autosar3x.swcomponent.composition.CompositionType;

import com.calveria.ab.asim.ui.Activator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Wraps one AUTOSAR 3.x atomic component in a composition, so that a component can be handled as
 * the compositions are: the composition holds one prototype of the component and a copy of each
 * of its ports (same short name, same interface). The composition is saved in the temporary
 * model file <code>ASim_Composition.arxml</code> at the root of the project (an AUTOSAR project),
 * which the caller deletes once done with it.
 */
public class CompositionGenerator {

	/** The temporary model file, at the root of the project. */
	private static final String COMPOSITION_FILE_NAME = "ASim_Composition.arxml";

	/** The AR package of the composition. */
	private static final String PACKAGE_NAME = "ASim_Composition";

	/** The content of the model file before the composition is added. */
	private static final String EMPTY_MODEL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<AUTOSAR xmlns=\"http://autosar.org/3.1.4\">\n</AUTOSAR>\n";

	private final IProject project;
	private final AtomicSoftwareComponentType component;
	/**
	 * Stays null until a call to generate succeeds, and keeps its previous value when a call
	 * fails.
	 */
	private CompositionType compositionType;

	/**
	 * @param project the AUTOSAR project that gets the composition file
	 * @param component the component to wrap
	 */
	public CompositionGenerator(IProject project, AtomicSoftwareComponentType component) {
		this.project = project;
		this.component = component;
	}

	/**
	 * Writes the composition of the component into <code>ASim_Composition.arxml</code>, replacing
	 * the file if it exists.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}, or an error status when the file cannot be written
	 */
	public IStatus generate(IProgressMonitor monitor) {
		// Three units of work: resetting the file, loading the project, and saving it.
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Generate the composition of " + component.getShortName(), 3);
		IFile file = project.getFile(COMPOSITION_FILE_NAME);
		try {
			ByteArrayInputStream emptyModel = new ByteArrayInputStream(EMPTY_MODEL.getBytes(StandardCharsets.UTF_8));
			if (file.exists()) {
				// Overwriting with the empty model, without keeping history, removes any
				// composition left by an earlier call. Each call therefore produces exactly one
				// ASim_Composition package.
				file.setContents(emptyModel, true, false, subMonitor.split(1));
			} else {
				file.create(emptyModel, true, subMonitor.split(1));
			}
			// The project is loaded after the file is reset so that the model root read next comes
			// from the file's new, empty content.
			ModelLoadManager.INSTANCE.loadProject(project, true, false, subMonitor.split(1));
			AUTOSAR root = (AUTOSAR) EcorePlatformUtil.getModelRoot(file);

			CompositionType composition = new CompositionType();
			// The composition and the prototype both take the component's short name, e.g.
			// component Door gives composition Door with a prototype Door.
			composition.setShortName(component.getShortName());
			for (PortPrototype port : component.getPorts()) {
				PortPrototype copy;
				// A port that is not a provide port is copied as a require port. Each copy keeps
				// the original's interface reference.
				if (port instanceof PPortPrototype) {
					copy = new PPortPrototype();
					((PPortPrototype) copy).setProvidedInterface(((PPortPrototype) port).getProvidedInterface());
				} else {
					copy = new RPortPrototype();
					((RPortPrototype) copy).setRequiredInterface(((RPortPrototype) port).getRequiredInterface());
				}
				copy.setShortName(port.getShortName());
				composition.getPorts().add(copy);
			}
			ComponentPrototype prototype = new ComponentPrototype();
			prototype.setShortName(component.getShortName());
			// The prototype refers to the original component type in the source model, not to a
			// copy.
			prototype.setType(component);
			composition.getComponents().add(prototype);

			ARPackage arPackage = new ARPackage();
			arPackage.setShortName(PACKAGE_NAME);
			arPackage.getElements().add(composition);
			// The package goes into the root of the temporary file, so saving the project writes
			// it into ASim_Composition.arxml.
			root.getTopLevelPackages().add(arPackage);
			EcorePlatformUtil.saveProject(project, false, subMonitor.split(1));
			// Set only after the save, so a failure at any step leaves no half-built composition
			// visible through the getter.
			compositionType = composition;
		} catch (CoreException e) {
			// Any failure while resetting, loading or saving becomes an error status that names
			// the file's workspace path, e.g. /Proj/ASim_Composition.arxml.
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Generation of " + file.getFullPath() + " failed: " + e.getMessage(), e);
		} finally {
			// Closes the progress even when a step fails part-way through.
			subMonitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * @return the composition made by {@link #generate(IProgressMonitor)}, <code>null</code>
	 *         before
	 */
	public CompositionType getCompositionType() {
		return compositionType;
	}
}
