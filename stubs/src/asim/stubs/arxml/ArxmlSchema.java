// Stand-in support for Artop's AUTOSAR 2.1 / 3.x model loading: the part of the AUTOSAR XML schema that the metamodel stand-ins hold.
package asim.stubs.arxml;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * The elements of one AUTOSAR release's XML schema that the metamodel stand-ins hold: for each
 * model type its element name and, per feature, the child element that carries it. Features of a
 * superclass apply to its subclasses and come first, so SHORT-NAME always leads. Everything else
 * of the schema is left out: a reader skips it.
 */
public final class ArxmlSchema {

	/** How a feature is written in XML. */
	enum Kind {
		/** A child element whose text is the value (String, Boolean or java.net.URI). */
		TEXT,
		/** The element's own text is the value. */
		CONTENT,
		/** A child element that is one contained object of a given type. */
		ONE,
		/** A wrapper element whose children are contained objects. */
		LIST,
		/** A child element with a DEST attribute whose text is the /pkg/sub/Short path of the target. */
		REF,
		/** A wrapper element of instance references, each holding one REF to the target. */
		REF_LIST,
		/** ADMIN-DATA/SDGS/SDG[GID=EXTENSIONS]/SD[GID=key]: string values of an extension map. */
		EXTENSIONS
	}

	/** One feature: its kind, element names and the field of the model class. */
	static final class Feature {

		/** The kind. */
		final Kind kind;

		/** Element names, the first one is written; null for CONTENT and EXTENSIONS. */
		final String[] tags;

		/** The field of the model class. */
		final String field;

		/** For LIST and REF_LIST: the item element name, null to take any type the schema knows. */
		final String itemTag;

		/** For ONE and LIST: the item type, null to take the type of the item element. */
		final Class<? extends EObject> itemType;

		/** For REF_LIST: the reference element inside each item. */
		final String innerTag;

		/**
		 * @param kind the kind
		 * @param tags element names separated by '|', or null
		 * @param field the field
		 * @param itemTag the item element name, or null
		 * @param itemType the item type, or null
		 * @param innerTag the reference element inside an item, or null
		 */
		Feature(Kind kind, String tags, String field, String itemTag, Class<? extends EObject> itemType, String innerTag) {
			this.kind = kind;
			this.tags = tags == null ? null : tags.split("\\|");
			this.field = field;
			this.itemTag = itemTag;
			this.itemType = itemType;
			this.innerTag = innerTag;
		}

		/**
		 * @param tag an element name
		 * @return whether the element carries this feature
		 */
		boolean matches(String tag) {
			for (String t : tags) {
				if (t.equals(tag)) {
					return true;
				}
			}
			return false;
		}
	}

	/** A model type: its element name (null for an abstract or inline type) and its own features. */
	static final class TypeDef {

		/** The element name, or null. */
		final String tag;

		/** The model class. */
		final Class<? extends EObject> type;

		/** The features declared on this type. */
		final List<Feature> features = new ArrayList<Feature>();

		/**
		 * @param tag the element name, or null
		 * @param type the model class
		 */
		TypeDef(String tag, Class<? extends EObject> type) {
			this.tag = tag;
			this.type = type;
		}

		TypeDef text(String tags, String field) {
			features.add(new Feature(Kind.TEXT, tags, field, null, null, null));
			return this;
		}

		TypeDef content(String field) {
			features.add(new Feature(Kind.CONTENT, null, field, null, null, null));
			return this;
		}

		TypeDef one(String tags, String field, Class<? extends EObject> itemType) {
			features.add(new Feature(Kind.ONE, tags, field, null, itemType, null));
			return this;
		}

		TypeDef list(String tags, String field) {
			features.add(new Feature(Kind.LIST, tags, field, null, null, null));
			return this;
		}

		TypeDef list(String tags, String field, String itemTag, Class<? extends EObject> itemType) {
			features.add(new Feature(Kind.LIST, tags, field, itemTag, itemType, null));
			return this;
		}

		TypeDef ref(String tags, String field) {
			features.add(new Feature(Kind.REF, tags, field, null, null, null));
			return this;
		}

		TypeDef refList(String tags, String field, String itemTag, String innerTag) {
			features.add(new Feature(Kind.REF_LIST, tags, field, itemTag, null, innerTag));
			return this;
		}

		TypeDef extensions(String field) {
			features.add(new Feature(Kind.EXTENSIONS, null, field, null, null, null));
			return this;
		}
	}

	/** The root model class of a file. */
	final Class<? extends EObject> rootType;

	/** The namespace written into a file that was not read from one. */
	final String defaultNamespace;

	/** Types by element name. */
	private final Map<String, TypeDef> byTag = new HashMap<String, TypeDef>();

	/** Types by model class. */
	private final Map<Class<?>, TypeDef> byClass = new HashMap<Class<?>, TypeDef>();

	/**
	 * @param rootType the root model class of a file
	 * @param defaultNamespace the namespace of new files
	 */
	ArxmlSchema(Class<? extends EObject> rootType, String defaultNamespace) {
		this.rootType = rootType;
		this.defaultNamespace = defaultNamespace;
	}

	/**
	 * Declares a model type.
	 *
	 * @param tag its element name, or null for an abstract or inline type
	 * @param type the model class
	 * @return the declaration, to add features to
	 */
	TypeDef type(String tag, Class<? extends EObject> type) {
		TypeDef def = new TypeDef(tag, type);
		byClass.put(type, def);
		if (tag != null) {
			byTag.put(tag, def);
		}
		return def;
	}

	/**
	 * @param tag an element name
	 * @return the model class of that element, or null if the schema part has none
	 */
	Class<? extends EObject> typeOf(String tag) {
		TypeDef def = byTag.get(tag);
		return def == null ? null : def.type;
	}

	/**
	 * @param object a model object
	 * @return the element name of its class, or null
	 */
	String tagOf(EObject object) {
		TypeDef def = byClass.get(object.getClass());
		return def == null ? null : def.tag;
	}

	/**
	 * @param type a model class
	 * @return the features of the class and its superclasses, superclass features first
	 */
	List<Feature> featuresOf(Class<?> type) {
		List<Feature> features = new ArrayList<Feature>();
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			TypeDef def = byClass.get(c);
			if (def != null) {
				features.addAll(0, def.features);
			}
		}
		return features;
	}

	/**
	 * @param object a model object
	 * @param field a field name of its class or a superclass
	 * @return the field's value
	 */
	static Object get(Object object, String field) {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(object);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(object.getClass().getName() + " has no field " + field);
	}

	/**
	 * @param object a model object
	 * @param field a field name
	 * @return the parameter type of the field's setter
	 */
	static Class<?> setterType(Object object, String field) {
		return setter(object, field).getParameterTypes()[0];
	}

	/**
	 * Sets a single-valued feature through its public setter, so containment is kept.
	 *
	 * @param object a model object
	 * @param field a field name
	 * @param value the new value
	 */
	static void set(Object object, String field, Object value) {
		try {
			setter(object, field).invoke(object, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param object a model object
	 * @param field a field name
	 * @return the public one-argument method set&lt;Field&gt;
	 */
	private static Method setter(Object object, String field) {
		String name = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
		for (Method m : object.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
				return m;
			}
		}
		throw new IllegalArgumentException(object.getClass().getName() + " has no " + name);
	}

	/** The schema part of AUTOSAR 2.1. */
	static final ArxmlSchema RELEASE_21 = new ArxmlSchema(autosar21.autosartoplevelstructure.AUTOSAR.class, "http://autosar.org/2.1.4");

	/** The schema part of AUTOSAR 3.x. */
	static final ArxmlSchema RELEASE_3X = new ArxmlSchema(autosar3x.autosartoplevelstructure.AUTOSAR.class, "http://autosar.org/3.1.4");

	static {
		ArxmlSchema s = RELEASE_21;
		s.type(null, autosar21.autosartoplevelstructure.AUTOSAR.class)
				.list("TOP-LEVEL-PACKAGES|AR-PACKAGES", "topLevelPackages", "AR-PACKAGE", autosar21.genericstructure.infrastructure.arpackage.ARPackage.class);
		// Identifiable carries only SHORT-NAME in this stub, so elements such as LONG-NAME, DESC
		// or CATEGORY are not read into the model, unlike Artop's Identifiable, which holds them
		// as features.
		s.type(null, autosar21.genericstructure.infrastructure.identifiable.Identifiable.class).text("SHORT-NAME", "shortName");
		s.type("AR-PACKAGE", autosar21.genericstructure.infrastructure.arpackage.ARPackage.class)
				.list("ELEMENTS", "elements")
				.list("SUB-PACKAGES", "subPackages", "AR-PACKAGE", autosar21.genericstructure.infrastructure.arpackage.ARPackage.class);
		s.type(null, autosar21.swcomponent.components.ComponentType.class).list("PORTS", "ports");
		s.type("ATOMIC-SOFTWARE-COMPONENT-TYPE", autosar21.swcomponent.components.AtomicSoftwareComponentType.class);
		s.type("SENSOR-ACTUATOR-SOFTWARE-COMPONENT-TYPE", autosar21.swcomponent.components.SensorActuatorSoftwareComponentType.class);
		s.type("CALPRM-COMPONENT-TYPE", autosar21.swcomponent.components.CalprmComponentType.class);
		s.type("COMPOSITION-TYPE", autosar21.swcomponent.composition.CompositionType.class)
				.list("COMPONENTS", "components", "COMPONENT-PROTOTYPE", autosar21.swcomponent.composition.ComponentPrototype.class);
		s.type("COMPONENT-PROTOTYPE", autosar21.swcomponent.composition.ComponentPrototype.class).ref("TYPE-TREF", "type");
		s.type("R-PORT-PROTOTYPE", autosar21.swcomponent.components.RPortPrototype.class).ref("REQUIRED-INTERFACE-TREF", "requiredInterface");
		s.type("P-PORT-PROTOTYPE", autosar21.swcomponent.components.PPortPrototype.class).ref("PROVIDED-INTERFACE-TREF", "providedInterface");
		s.type("SENDER-RECEIVER-INTERFACE", autosar21.swcomponent.portinterface.SenderReceiverInterface.class)
				.list("DATA-ELEMENTS", "dataElements", "DATA-ELEMENT-PROTOTYPE", autosar21.swcomponent.portinterface.DataElementPrototype.class);
		s.type("DATA-ELEMENT-PROTOTYPE", autosar21.swcomponent.portinterface.DataElementPrototype.class);
		s.type("INTERNAL-BEHAVIOR", autosar21.swcomponent.internalbehavior.InternalBehavior.class)
				.ref("COMPONENT-REF", "component")
				.list("RUNNABLES", "runnables", "RUNNABLE-ENTITY", autosar21.swcomponent.internalbehavior.RunnableEntity.class);
		s.type("RUNNABLE-ENTITY", autosar21.swcomponent.internalbehavior.RunnableEntity.class);
		s.type("SWC-IMPLEMENTATION", autosar21.swcomponent.implementation.Implementation.class)
				.one("CODE-DESCRIPTOR", "codeDescriptor", autosar21.swcomponent.implementation.Code.class)
				.ref("BEHAVIOR-REF", "behavior");
		s.type(null, autosar21.swcomponent.implementation.Code.class)
				.list("XFILES", "xfiles", "XFILE", autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile.class);
		s.type("XFILE", autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile.class).extensions("extensions");
		// ECU-CONFIGURATION takes only its SHORT-NAME here, so the rest of an ECU configuration is
		// skipped, whereas Artop's metamodel reads its full content.
		s.type("ECU-CONFIGURATION", autosar21.ecucdescription.EcuConfiguration.class);
		s.type("SYSTEM", autosar21.system.System.class).one("MAPPING", "mapping", autosar21.system.SystemMapping.class);
		s.type(null, autosar21.system.SystemMapping.class)
				.list("SW-MAPPINGS", "swMappings", "SW-COMP-TO-ECU-MAPPING", autosar21.system.swmapping.SwCompToEcuMapping.class);
		s.type("SW-COMP-TO-ECU-MAPPING", autosar21.system.swmapping.SwCompToEcuMapping.class)
				.refList("COMPONENT-IREFS", "components", "COMPONENT-IREF", "COMPONENT-PROTOTYPE-REF");

		s = RELEASE_3X;
		s.type(null, autosar3x.autosartoplevelstructure.AUTOSAR.class)
				.list("TOP-LEVEL-PACKAGES|AR-PACKAGES", "topLevelPackages", "AR-PACKAGE", autosar3x.genericstructure.infrastructure.arpackage.ARPackage.class);
		s.type(null, autosar3x.genericstructure.infrastructure.identifiable.Identifiable.class).text("SHORT-NAME", "shortName");
		s.type("AR-PACKAGE", autosar3x.genericstructure.infrastructure.arpackage.ARPackage.class)
				.list("ELEMENTS", "elements")
				.list("SUB-PACKAGES", "subPackages", "AR-PACKAGE", autosar3x.genericstructure.infrastructure.arpackage.ARPackage.class);
		s.type(null, autosar3x.swcomponent.components.ComponentType.class).list("PORTS", "ports");
		s.type("APPLICATION-SOFTWARE-COMPONENT-TYPE", autosar3x.swcomponent.components.ApplicationSoftwareComponentType.class);
		s.type("SENSOR-ACTUATOR-SOFTWARE-COMPONENT-TYPE", autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType.class);
		s.type("CALPRM-COMPONENT-TYPE", autosar3x.swcomponent.components.CalprmComponentType.class);
		s.type("COMPOSITION-TYPE", autosar3x.swcomponent.composition.CompositionType.class)
				.list("COMPONENTS", "components", "COMPONENT-PROTOTYPE", autosar3x.swcomponent.composition.ComponentPrototype.class);
		s.type("COMPONENT-PROTOTYPE", autosar3x.swcomponent.composition.ComponentPrototype.class).ref("TYPE-TREF", "type");
		s.type("R-PORT-PROTOTYPE", autosar3x.swcomponent.components.RPortPrototype.class).ref("REQUIRED-INTERFACE-TREF", "requiredInterface");
		s.type("P-PORT-PROTOTYPE", autosar3x.swcomponent.components.PPortPrototype.class).ref("PROVIDED-INTERFACE-TREF", "providedInterface");
		s.type("SENDER-RECEIVER-INTERFACE", autosar3x.swcomponent.portinterface.SenderReceiverInterface.class)
				.list("DATA-ELEMENTS", "dataElements", "DATA-ELEMENT-PROTOTYPE", autosar3x.swcomponent.portinterface.DataElementPrototype.class);
		s.type("DATA-ELEMENT-PROTOTYPE", autosar3x.swcomponent.portinterface.DataElementPrototype.class).text("IS-QUEUED", "isQueued");
		s.type("INTERNAL-BEHAVIOR", autosar3x.swcomponent.swcinternalbehavior.InternalBehavior.class)
				.ref("COMPONENT-REF", "component")
				.list("RUNNABLES", "runnables", "RUNNABLE-ENTITY", autosar3x.swcomponent.swcinternalbehavior.RunnableEntity.class);
		s.type("RUNNABLE-ENTITY", autosar3x.swcomponent.swcinternalbehavior.RunnableEntity.class)
				.list("DATA-READ-ACCESSS", "dataReadAccesss", "DATA-READ-ACCESS", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess.class)
				.list("DATA-RECEIVE-POINTS", "dataReceivePoints", "DATA-RECEIVE-POINT", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint.class)
				.list("DATA-SEND-POINTS", "dataSendPoints", "DATA-SEND-POINT", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint.class)
				.list("DATA-WRITE-ACCESSS", "dataWriteAccesss", "DATA-WRITE-ACCESS", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess.class);
		s.type("DATA-READ-ACCESS", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess.class)
				.one("DATA-ELEMENT-IREF", "dataElement", autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement.class);
		s.type("DATA-RECEIVE-POINT", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint.class)
				.one("DATA-ELEMENT-IREF", "dataElement", autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement.class);
		s.type("DATA-SEND-POINT", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint.class)
				.one("DATA-ELEMENT-IREF", "dataElement", autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement.class);
		s.type("DATA-WRITE-ACCESS", autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess.class)
				.one("DATA-ELEMENT-IREF", "dataElement", autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement.class);
		s.type(null, autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement.class)
				.ref("R-PORT-PROTOTYPE-REF", "rPortPrototype").ref("DATA-ELEMENT-PROTOTYPE-REF", "dataElementPrototype");
		s.type(null, autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement.class)
				.ref("R-PORT-PROTOTYPE-REF", "rPortPrototype").ref("DATA-ELEMENT-PROTOTYPE-REF", "dataElementPrototype");
		s.type(null, autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement.class)
				.ref("P-PORT-PROTOTYPE-REF", "pPortPrototype").ref("DATA-ELEMENT-PROTOTYPE-REF", "dataElementPrototype");
		s.type(null, autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement.class)
				.ref("P-PORT-PROTOTYPE-REF", "pPortPrototype").ref("DATA-ELEMENT-PROTOTYPE-REF", "dataElementPrototype");
		s.type(null, autosar3x.commonstructure.implementation.Implementation.class)
				.list("CODE-DESCRIPTORS", "codeDescriptors", "CODE", autosar3x.commonstructure.implementation.Code.class);
		s.type("SWC-IMPLEMENTATION", autosar3x.swcomponent.swcimplementation.SwcImplementation.class).ref("BEHAVIOR-REF", "behavior");
		s.type("CODE", autosar3x.commonstructure.implementation.Code.class)
				.list("XFILES", "xfiles", "XFILE", autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile.class);
		s.type("XFILE", autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile.class)
				.one("URL", "url", autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Url.class);
		s.type(null, autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Url.class).content("value");
		s.type("ECU-CONFIGURATION", autosar3x.ecucdescription.EcuConfiguration.class);
		s.type("SYSTEM", autosar3x.system.System.class).one("MAPPING", "mapping", autosar3x.system.SystemMapping.class);
		s.type(null, autosar3x.system.SystemMapping.class)
				.list("SW-MAPPINGS", "swMappings", "SWC-TO-ECU-MAPPING", autosar3x.system.swmapping.SwcToEcuMapping.class);
		s.type("SWC-TO-ECU-MAPPING", autosar3x.system.swmapping.SwcToEcuMapping.class)
				.refList("COMPONENT-IREFS", "components", "COMPONENT-IREF", "TARGET-COMPONENT-PROTOTYPE-REF");
	}
}
