/*
 * Answers questions about the AUTOSAR 3.x model that an Eclipse project sees. Every query starts
 * from getResources, which gathers the open project and the open projects it references through
 * collectProjects. getContents then flattens their resources into one list, findAll filters that
 * list by kind, and findByName compares names built by getFullyQualifiedName. No result is cached,
 * so every call walks the whole model again and sees its current state. On top of these sit
 * lookups from component to behaviour to implementation, the atomic types of compositions and
 * mappings, the port data names of the simulated component read from the project's properties, and
 * the checks run before a simulation project is made.
 */
package util.autosar30;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.ecucdescription.EcuConfiguration;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.ApplicationSoftwareComponentType;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.ComponentType;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType;
import autosar3x.swcomponent.composition.ComponentPrototype;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.portinterface.SenderReceiverInterface;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import autosar3x.system.swmapping.SwcToEcuMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Queries over the AUTOSAR 3.x model of a project. The model of a project is what the
 * <code>.arxml</code> files of the project and of the projects it references (directly or not)
 * hold, each project's model loaded when first asked for.
 * Components are named by their fully qualified name, <code>/package/subpackage/ShortName</code>.
 */
public class ModelAnalysis {

	/** The shared instance. */
	public static final ModelAnalysis eINSTANCE = new ModelAnalysis();

	/** The extension of the AUTOSAR model files. */
	private static final String ARXML_EXTENSION = "arxml";

	/** An AUTOSAR short name: a letter, then letters, digits or underscores. */
	private static final String SHORT_NAME_REGEX = "[a-zA-Z][a-zA-Z0-9_]*";

	/**
	 * Private so that eINSTANCE stays the only instance; the class keeps no state of its own.
	 */
	private ModelAnalysis() {
	}

	/**
	 * Gives the fully qualified name of a model element: the short names of the element and of
	 * all its named containers (AR packages, owning component or behaviour), outermost first,
	 * each preceded by a slash.
	 * @param element a model element
	 * @return the name, e.g. <code>/pkg/sub/Short</code>
	 */
	public String getFullyQualifiedName(Identifiable element) {
		StringBuilder name = new StringBuilder();
		// Walking up through eContainer, each named level is put in front of what is built so far,
		// so the outermost name ends up first: for Short inside sub inside pkg the text grows
		// /Short, then /sub/Short, then /pkg/sub/Short. Containers that are not Identifiable add
		// nothing.
		for (EObject object = element; object != null; object = object.eContainer()) {
			if (object instanceof Identifiable) {
				name.insert(0, ((Identifiable) object).getShortName()).insert(0, '/');
			}
		}
		return name.toString();
	}

	/**
	 * @param project a project
	 * @return the component types of the project's model: compositions, atomic, sensor/actuator
	 *         and calibration parameter component types
	 */
	public List<ComponentType> findComponentTypes(IProject project) {
		return findAll(project, ComponentType.class);
	}

	/**
	 * @param project a project
	 * @return the compositions of the project's model
	 */
	public List<CompositionType> findCompositions(IProject project) {
		return findAll(project, CompositionType.class);
	}

	/**
	 * @param project a project
	 * @return the atomic software component types of the project's model, sensor/actuator ones
	 *         included
	 */
	public List<AtomicSoftwareComponentType> findAtomicSoftwareComponentTypes(IProject project) {
		return findAll(project, AtomicSoftwareComponentType.class);
	}

	/**
	 * @param project a project
	 * @return the SW-component-to-ECU mappings of the project's model
	 */
	public List<SwcToEcuMapping> findSwcToEcuMappings(IProject project) {
		return findAll(project, SwcToEcuMapping.class);
	}

	/**
	 * @param project a project
	 * @param name the fully qualified name of the composition
	 * @return the composition of that name, <code>null</code> if the model has none
	 */
	public CompositionType findComposition(IProject project, String name) {
		return findByName(project, CompositionType.class, name);
	}

	/**
	 * @param project a project
	 * @param name the fully qualified name of the component type
	 * @return the application software component type of that name, <code>null</code> if the
	 *         model has none
	 */
	public ApplicationSoftwareComponentType findApplicationSoftwareComponent(IProject project, String name) {
		return findByName(project, ApplicationSoftwareComponentType.class, name);
	}

	/**
	 * @param project a project
	 * @param name the fully qualified name of the component type
	 * @return the sensor/actuator component type of that name, <code>null</code> if the model has
	 *         none
	 */
	public SensorActuatorSoftwareComponentType findSensorActuatorSoftwareComponentType(IProject project, String name) {
		return findByName(project, SensorActuatorSoftwareComponentType.class, name);
	}

	/**
	 * @param project a project
	 * @param name the fully qualified name of the mapping
	 * @return the SW-component-to-ECU mapping of that name, <code>null</code> if the model has none
	 */
	public SwcToEcuMapping findSwcToEcuMapping(IProject project, String name) {
		return findByName(project, SwcToEcuMapping.class, name);
	}

	/**
	 * Gives the atomic component types that a composition is made of: the types of its component
	 * prototypes, and those of the compositions it holds, in prototype order and each once.
	 * @param composition a composition
	 * @return the atomic (and sensor/actuator) component types
	 */
	public List<AtomicSoftwareComponentType> findAtomicComponentTypes(CompositionType composition) {
		// The LinkedHashSet keeps first-seen order while dropping a type shared by several
		// prototypes; the visited set is new on each call, so each call walks the whole tree
		// again.
		Set<AtomicSoftwareComponentType> types = new LinkedHashSet<AtomicSoftwareComponentType>();
		collectAtomicComponentTypes(composition, types, new HashSet<CompositionType>());
		return new ArrayList<AtomicSoftwareComponentType>(types);
	}

	/**
	 * @param project a project
	 * @return the implementations of the project's model
	 */
	public List<Implementation> findImplementations(IProject project) {
		return findAll(project, Implementation.class);
	}

	/**
	 * Gives the implementations of the atomic components behind a model element: for a
	 * composition those of its atomic component types, for a component type its own, for a
	 * SW-component-to-ECU mapping those of the mapped components, for an ECU configuration those
	 * of the components of every mapping of the model.
	 * @param project the project whose model holds the element
	 * @param element a composition, atomic component type, mapping or ECU configuration
	 * @return the implementations found, each once; components without one are left out
	 */
	public List<SwcImplementation> getImplementationListForCompositionType(IProject project, Identifiable element) {
		// Only the four kinds below yield components; for any other element the list stays empty
		// and an empty list is returned.
		List<AtomicSoftwareComponentType> components = new ArrayList<AtomicSoftwareComponentType>();
		if (element instanceof CompositionType) {
			components.addAll(findAtomicComponentTypes((CompositionType) element));
		} else if (element instanceof AtomicSoftwareComponentType) {
			components.add((AtomicSoftwareComponentType) element);
		} else if (element instanceof SwcToEcuMapping) {
			components.addAll(getMappedComponentTypes((SwcToEcuMapping) element));
		} else if (element instanceof EcuConfiguration) {
			// For an ECU configuration the element itself is not looked into: every mapping of the
			// model contributes its components.
			for (SwcToEcuMapping mapping : findSwcToEcuMappings(project)) {
				components.addAll(getMappedComponentTypes(mapping));
			}
		}
		// A set, so that a component reached through several mappings gives its implementation
		// only once, in first-seen order.
		Set<SwcImplementation> implementations = new LinkedHashSet<SwcImplementation>();
		for (AtomicSoftwareComponentType component : components) {
			// Each component costs two full walks of the model. A component without a behaviour
			// gets null here, which the next call turns into null, so that component is skipped.
			InternalBehavior behavior = findInternalBehaviorAssociatedToComponent(project, component);
			SwcImplementation implementation = findImplementationAssociatedToInternalBehavior(project, behavior);
			if (implementation != null) {
				implementations.add(implementation);
			}
		}
		return new ArrayList<SwcImplementation>(implementations);
	}

	/**
	 * @param project a project
	 * @param behavior an internal behaviour, may be <code>null</code>
	 * @return the first SW-component implementation of the model that implements the behaviour,
	 *         <code>null</code> if there is none or no behaviour was given
	 */
	public SwcImplementation findImplementationAssociatedToInternalBehavior(IProject project, InternalBehavior behavior) {
		// Without this guard, an implementation whose behaviour is unset would match a null
		// behaviour, since the test below compares by identity.
		if (behavior == null) {
			return null;
		}
		for (SwcImplementation implementation : findAll(project, SwcImplementation.class)) {
			// Identity comparison: the behaviour must be the very object the implementation refers
			// to, so both must come from the same loaded model.
			if (implementation.getBehavior() == behavior) {
				return implementation;
			}
		}
		return null;
	}

	/**
	 * @param project a project
	 * @param component an atomic component type
	 * @return the first internal behaviour of the model that belongs to the component,
	 *         <code>null</code> if there is none
	 */
	public InternalBehavior findInternalBehaviorAssociatedToComponent(IProject project, AtomicSoftwareComponentType component) {
		// Keeps a behaviour whose component is unset from matching a missing component.
		if (component == null) {
			return null;
		}
		for (InternalBehavior behavior : findAll(project, InternalBehavior.class)) {
			if (behavior.getComponent() == component) {
				return behavior;
			}
		}
		return null;
	}

	/**
	 * Gives the runnable that a code file belongs to. The short name of an Xfile is the short
	 * name of its runnable, alone or followed by <code>_</code> and a suffix when the runnable has
	 * several files; the runnable is one of the behaviour that the implementation holding the
	 * Xfile implements. An exact match wins, otherwise the longest short name that the Xfile's
	 * name starts with, followed by <code>_</code>.
	 * @param xfile a file of an implementation's code
	 * @return the runnable, <code>null</code> if none matches
	 */
	public RunnableEntity getRunnableEntity(Xfile xfile) {
		// Climbs the containment chain to the nearest SwcImplementation, so the Xfile may sit at
		// any depth beneath it; running past the root leaves null.
		EObject container = xfile.eContainer();
		while (container != null && !(container instanceof SwcImplementation)) {
			container = container.eContainer();
		}
		String fileName = xfile.getShortName();
		if (container == null || fileName == null || ((SwcImplementation) container).getBehavior() == null) {
			return null;
		}
		RunnableEntity found = null;
		for (RunnableEntity runnable : ((SwcImplementation) container).getBehavior().getRunnables()) {
			String runnableName = runnable.getShortName();
			// An exact match returns at once, even when a prefix match was recorded earlier in the
			// loop.
			if (fileName.equals(runnableName)) {
				return runnable;
			}
			// With runnables Run and Run_Fast, the file Run_Fast_2 starts with both Run_ and
			// Run_Fast_, and the longer name wins whatever their order. On equal length the
			// earlier one is kept because the test is strictly greater. found only ever holds a
			// runnable with a non-null name, so found.getShortName() cannot be null here.
			if (runnableName != null && fileName.startsWith(runnableName + "_")
					&& (found == null || runnableName.length() > found.getShortName().length())) {
				found = runnable;
			}
		}
		return found;
	}

	/**
	 * @param project a project
	 * @return the data accesses and data points of the runnables of the project's model: implicit
	 *         reads and writes, explicit receives and sends
	 */
	public List<Identifiable> findDataAccessPoints(IProject project) {
		List<Identifiable> accessPoints = new ArrayList<Identifiable>();
		// Asking for the widest kind walks every named element; only the four access kinds are
		// kept, in model order.
		for (Identifiable identifiable : findAll(project, Identifiable.class)) {
			if (identifiable instanceof DataReadAccess || identifiable instanceof DataWriteAccess
					|| identifiable instanceof DataReceivePoint || identifiable instanceof DataSendPoint) {
				accessPoints.add(identifiable);
			}
		}
		return accessPoints;
	}

	/**
	 * Gives the data a scenario of the project can set: <code>port_dataElement</code> for each
	 * data element of the sender-receiver interface of each require port of the simulated
	 * component (the project's <code>SIMULATED_COMPONENT</code>: a composition, an atomic
	 * component type, the components of a SW-component-to-ECU mapping, or for an ECU
	 * configuration those of every mapping of the model), or of every atomic component type of
	 * the model when the project names no element of its model.
	 * @param project the project of the scenario
	 * @return the input names, each once, never <code>null</code>
	 */
	public List<String> findInputs(IProject project) {
		return findDataNames(project, true);
	}

	/**
	 * Gives the data a scenario of the project can check: <code>port_dataElement</code> for each
	 * data element of the sender-receiver interface of each provide port of the simulated
	 * component, chosen as in {@link #findInputs(IProject)}.
	 * @param project the project of the scenario
	 * @return the output names, each once, never <code>null</code>
	 */
	public List<String> findOutputs(IProject project) {
		return findDataNames(project, false);
	}

	/**
	 * Checks the model of a project before a simulation project is made from it: every model file
	 * could be read, every element has a valid short name (a letter, then letters, digits or
	 * underscores) unique among its siblings, every internal behaviour names its component and
	 * every SW-component implementation its behaviour. Each problem is written to the ASim error
	 * console.
	 * @param project a project
	 * @return <code>true</code> if no problem was found
	 */
	public boolean validateProject(IProject project) {
		// Problems are gathered first and printed together at the end, so every check still runs
		// after the first failure.
		List<String> problems = new ArrayList<String>();
		List<Resource> resources = getResources(project);
		for (IFile file : getModelFiles(project)) {
			// Only files of open AUTOSAR-nature projects are looked at here, by workspace path.
			// The load errors below come from every resource in the model.
			if (EcorePlatformUtil.getResource(file) == null) {
				problems.add(file.getFullPath() + ": cannot be read");
			}
		}
		for (Resource resource : resources) {
			// getErrors holds the diagnostics recorded while a resource was loaded; each becomes
			// one line prefixed by the resource URI.
			for (Resource.Diagnostic error : resource.getErrors()) {
				problems.add(resource.getURI() + ": " + error.getMessage());
			}
		}
		for (EObject object : getContents(resources)) {
			if (object instanceof Identifiable) {
				Identifiable identifiable = (Identifiable) object;
				String shortName = identifiable.getShortName();
				// matches anchors the pattern to the whole name, so Speed_1 passes while 1Speed
				// and Speed-1 fail.
				if (shortName == null || !shortName.matches(SHORT_NAME_REGEX)) {
					problems.add(getFullyQualifiedName(identifiable) + ": invalid short name");
				}
				// The duplicate check runs per parent. The first child with a name claims it, and
				// every later child with that name is reported, so three siblings named A give two
				// problems. Unnamed children are skipped here; they are reported as invalid when
				// they are visited themselves.
				Set<String> siblingNames = new HashSet<String>();
				for (EObject child : object.eContents()) {
					if (child instanceof Identifiable && ((Identifiable) child).getShortName() != null
							&& !siblingNames.add(((Identifiable) child).getShortName())) {
						problems.add(getFullyQualifiedName((Identifiable) child) + ": short name used twice");
					}
				}
			}
			// These two checks run for every object, outside the Identifiable block. The lookups
			// from component to behaviour to implementation rely on both links.
			if (object instanceof InternalBehavior && ((InternalBehavior) object).getComponent() == null) {
				problems.add(getFullyQualifiedName((Identifiable) object) + ": internal behavior without component");
			}
			if (object instanceof SwcImplementation && ((SwcImplementation) object).getBehavior() == null) {
				problems.add(getFullyQualifiedName((Identifiable) object) + ": implementation without internal behavior");
			}
		}
		for (String problem : problems) {
			SystemUtil.err.println(problem);
		}
		return problems.isEmpty();
	}

	/**
	 * Adds the atomic component types of a composition's prototypes, going into the compositions
	 * it holds.
	 * @param composition the composition
	 * @param types the types found so far
	 * @param visited the compositions already gone through, so that a cycle ends
	 */
	private void collectAtomicComponentTypes(CompositionType composition, Set<AtomicSoftwareComponentType> types, Set<CompositionType> visited) {
		// add returns false for a composition already gone through. This ends cycles and also
		// skips a composition reached again through another prototype, whose types are already in
		// the set.
		if (!visited.add(composition)) {
			return;
		}
		// Only direct children are examined, so prototypes must be held by the composition itself;
		// children of any other kind are passed over.
		for (EObject child : composition.eContents()) {
			if (child instanceof ComponentPrototype) {
				// The type is read as Object, so an unset type or a type of any other kind is
				// ignored.
				Object type = ((ComponentPrototype) child).getType();
				if (type instanceof AtomicSoftwareComponentType) {
					types.add((AtomicSoftwareComponentType) type);
				} else if (type instanceof CompositionType) {
					collectAtomicComponentTypes((CompositionType) type, types, visited);
				}
			}
		}
	}

	/**
	 * @param mapping a SW-component-to-ECU mapping
	 * @return the atomic component types of the mapped prototypes, those of mapped compositions
	 *         included
	 */
	private List<AtomicSoftwareComponentType> getMappedComponentTypes(SwcToEcuMapping mapping) {
		// Mapped compositions are expanded with findAtomicComponentTypes, each call with its own
		// visited set; this set then drops types reached through more than one prototype.
		Set<AtomicSoftwareComponentType> types = new LinkedHashSet<AtomicSoftwareComponentType>();
		for (ComponentPrototype prototype : mapping.getComponents()) {
			Object type = prototype.getType();
			if (type instanceof AtomicSoftwareComponentType) {
				types.add((AtomicSoftwareComponentType) type);
			} else if (type instanceof CompositionType) {
				types.addAll(findAtomicComponentTypes((CompositionType) type));
			}
		}
		return new ArrayList<AtomicSoftwareComponentType>(types);
	}

	/**
	 * Gives the data names of the require or provide ports of the simulated component.
	 * @param project the project of the scenario
	 * @param inputs <code>true</code> for the require ports, <code>false</code> for the provide
	 *        ports
	 * @return the names, each once
	 */
	private List<String> findDataNames(IProject project, boolean inputs) {
		// A missing property gives null, and findByName answers null for a null name. Every lookup
		// below then fails, and the model's atomic types are used.
		String componentName = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
		List<Identifiable> components = new ArrayList<Identifiable>();
		// The order of lookups decides which kind wins when names collide: composition, then
		// atomic type, then mapping, then ECU configuration.
		Identifiable component = findComposition(project, componentName);
		if (component == null) {
			component = findByName(project, AtomicSoftwareComponentType.class, componentName);
		}
		if (component != null) {
			components.add(component);
		} else {
			SwcToEcuMapping mapping = findSwcToEcuMapping(project, componentName);
			if (mapping != null) {
				components.addAll(getMappedComponentTypes(mapping));
			} else if (findByName(project, EcuConfiguration.class, componentName) != null) {
				for (SwcToEcuMapping oneMapping : findSwcToEcuMappings(project)) {
					components.addAll(getMappedComponentTypes(oneMapping));
				}
			} else {
				components.addAll(findAtomicSoftwareComponentTypes(project));
			}
		}
		Set<String> names = new LinkedHashSet<String>();
		for (Identifiable type : components) {
			// Ports are taken from the direct children of each component, so for a composition
			// these are its own outer ports, not those of the components inside it.
			for (EObject port : type.eContents()) {
				Object portInterface = null;
				if (inputs && port instanceof RPortPrototype) {
					portInterface = ((RPortPrototype) port).getRequiredInterface();
				} else if (!inputs && port instanceof PPortPrototype) {
					portInterface = ((PPortPrototype) port).getProvidedInterface();
				}
				// Only sender-receiver interfaces give names; a port whose interface is unset or
				// of another kind adds nothing.
				if (portInterface instanceof SenderReceiverInterface) {
					for (DataElementPrototype dataElement : ((SenderReceiverInterface) portInterface).getDataElements()) {
						// A require port Speed with data elements Value and Status gives
						// Speed_Value and Speed_Status. The same name from two components is kept
						// once, in first-seen order.
						names.add(((Identifiable) port).getShortName() + "_" + dataElement.getShortName());
					}
				}
			}
		}
		return new ArrayList<String>(names);
	}

	/**
	 * @param project a project
	 * @param type the kind of element
	 * @return the elements of that kind in the project's model, in file and containment order
	 */
	private <T> List<T> findAll(IProject project, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (EObject object : getContents(getResources(project))) {
			// isInstance also matches subtypes, so asking for a supertype returns every kind
			// beneath it.
			if (type.isInstance(object)) {
				found.add(type.cast(object));
			}
		}
		return found;
	}

	/**
	 * @param project a project
	 * @param type the kind of element
	 * @param name a fully qualified name
	 * @return the first element of that kind and name in the project's model, <code>null</code>
	 *         if there is none
	 */
	private <T extends Identifiable> T findByName(IProject project, Class<T> type, String name) {
		if (name == null) {
			return null;
		}
		for (T element : findAll(project, type)) {
			// The name is rebuilt for each candidate, so the match is exact and case-sensitive on
			// the full path; of two elements with the same path, the first in file order wins.
			if (name.equals(getFullyQualifiedName(element))) {
				return element;
			}
		}
		return null;
	}

	/**
	 * @param resources loaded model resources
	 * @return every object the resources hold, each root followed by its contents
	 */
	private List<EObject> getContents(List<Resource> resources) {
		List<EObject> contents = new ArrayList<EObject>();
		for (Resource resource : resources) {
			for (EObject root : resource.getContents()) {
				contents.add(root);
				// eAllContents walks a tree depth-first but leaves out its root, which is why each
				// root is added on its own first.
				for (Iterator<EObject> all = root.eAllContents(); all.hasNext();) {
					contents.add(all.next());
				}
			}
		}
		return contents;
	}

	/**
	 * @param project a project
	 * @return the resources of the models of the project and of the projects it references,
	 *         directly or not, in that order
	 */
	private List<Resource> getResources(IProject project) {
		// Projects are gathered into a set first, so a project referenced by several others, or
		// through a cycle, contributes its resources once.
		Set<IProject> projects = new LinkedHashSet<IProject>();
		collectProjects(project, projects);
		List<Resource> resources = new ArrayList<Resource>();
		for (IProject oneProject : projects) {
			resources.addAll(EcorePlatformUtil.getResourcesInModel(oneProject));
		}
		return resources;
	}

	/**
	 * @param project a project
	 * @return the <code>.arxml</code> files of the project and of the projects it references,
	 *         directly or not, that are open and of the AUTOSAR nature
	 */
	private List<IFile> getModelFiles(IProject project) {
		final List<IFile> files = new ArrayList<IFile>();
		Set<IProject> projects = new LinkedHashSet<IProject>();
		collectProjects(project, projects);
		for (IProject oneProject : projects) {
			try {
				// hasNature needs an open project, and collectProjects only adds open ones.
				if (!oneProject.hasNature(AutosarNature.ID)) {
					continue;
				}
				// The visitor answers true for every resource, so the walk goes down into all
				// folders. The extension test ignores case and is false for a resource without an
				// extension.
				oneProject.accept(new IResourceVisitor() {
					public boolean visit(IResource resource) {
						if (resource.getType() == IResource.FILE && ARXML_EXTENSION.equalsIgnoreCase(resource.getFileExtension())) {
							files.add((IFile) resource);
						}
						return true;
					}
				});
			} catch (CoreException e) {
				// A failure on one project is printed, and the remaining projects are still
				// scanned.
				e.printStackTrace();
			}
		}
		return files;
	}

	/**
	 * Adds an open project and, after it, the open projects it references, directly or not.
	 * @param project a project, may be <code>null</code>
	 * @param projects the projects found so far
	 */
	private void collectProjects(IProject project, Set<IProject> projects) {
		// add returning false means the project was already reached, which stops reference cycles.
		// A closed project is left out, and so are the projects that only it references.
		if (project == null || !project.isOpen() || !projects.add(project)) {
			return;
		}
		try {
			for (IProject referenced : project.getReferencedProjects()) {
				collectProjects(referenced, projects);
			}
		} catch (CoreException e) {
			// If the references cannot be read, the project stays in the set and only its
			// references are missed.
			e.printStackTrace();
		}
	}
}
