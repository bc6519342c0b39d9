// Stand-in support for Artop's AUTOSAR 2.1 / 3.x model loading: reads one .arxml file into the metamodel stand-ins.
package asim.stubs.arxml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import asim.stubs.arxml.ArxmlSchema.Feature;

/**
 * Reads .arxml files of one release with the JDK's DOM parser. Elements the schema part does not
 * know are skipped. References are only collected: {@link #resolve(List)} sets them once every
 * file of the model is read, by their /pkg/sub/Short paths.
 */
final class ArxmlReader {

	/** A reference read and not yet resolved. */
	private static final class PendingRef {

		/** The object holding the reference. */
		final EObject owner;

		/** The feature of the reference. */
		final Feature feature;

		/** The path of the target. */
		final String path;

		/**
		 * @param owner the object holding the reference
		 * @param feature the feature of the reference
		 * @param path the path of the target
		 */
		PendingRef(EObject owner, Feature feature, String path) {
			this.owner = owner;
			this.feature = feature;
			this.path = path;
		}
	}

	/** The schema part of the release read. */
	private final ArxmlSchema schema;

	/** The references read so far. */
	private final List<PendingRef> pending = new ArrayList<PendingRef>();

	/**
	 * @param schema the schema part of the release read
	 */
	ArxmlReader(ArxmlSchema schema) {
		this.schema = schema;
	}

	/**
	 * Reads one file.
	 *
	 * @param in the file content
	 * @param rootAttributes receives the attributes of the AUTOSAR element (namespaces), in order
	 * @return the root object of the file
	 * @throws IOException if the content cannot be read or is not XML
	 */
	EObject read(InputStream in, Map<String, String> rootAttributes) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
		NamedNodeMap attributes = root.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			rootAttributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return readObject(root, schema.rootType);
	}

	/**
	 * Sets the references collected from all files read by this reader.
	 *
	 * @param roots the root objects of all files of the model
	 */
	void resolve(List<EObject> roots) {
		Map<String, EObject> index = ArxmlModels.index(roots);
		for (PendingRef ref : pending) {
			EObject target = index.get(ref.path);
			// A path that no loaded file defines leaves the reference unset in this stub, whereas
			// EMF loading, which Artop builds on, keeps such a reference as an unresolved proxy
			// object.
			if (target == null) {
				continue;
			}
			if (ref.feature.kind == ArxmlSchema.Kind.REF_LIST) {
				@SuppressWarnings("unchecked")
				List<EObject> list = (List<EObject>) ArxmlSchema.get(ref.owner, ref.feature.field);
				list.add(target);
			} else if (ArxmlSchema.setterType(ref.owner, ref.feature.field).isInstance(target)) {
				ArxmlSchema.set(ref.owner, ref.feature.field, target);
			}
		}
		pending.clear();
	}

	/**
	 * @param element an element
	 * @param type the model class it is read as
	 * @return the new object with its features read
	 */
	private EObject readObject(Element element, Class<? extends EObject> type) {
		EObject object;
		try {
			object = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Feature feature : schema.featuresOf(type)) {
			switch (feature.kind) {
			case CONTENT:
				setText(object, feature, text(element));
				break;
			case EXTENSIONS:
				readExtensions(object, feature, element);
				break;
			default:
				for (Element child : children(element)) {
					if (feature.matches(name(child))) {
						readFeature(object, feature, child);
					}
				}
			}
		}
		return object;
	}

	/**
	 * @param object the object read
	 * @param feature one of its features other than CONTENT and EXTENSIONS
	 * @param child the child element carrying it
	 */
	@SuppressWarnings("unchecked")
	private void readFeature(EObject object, Feature feature, Element child) {
		switch (feature.kind) {
		case TEXT:
			setText(object, feature, text(child));
			break;
		case ONE:
			ArxmlSchema.set(object, feature.field, readObject(child, feature.itemType));
			break;
		case LIST:
			List<EObject> list = (List<EObject>) ArxmlSchema.get(object, feature.field);
			for (Element item : children(child)) {
				Class<? extends EObject> itemType = feature.itemTag == null ? schema.typeOf(name(item))
						: feature.itemTag.equals(name(item)) ? feature.itemType : null;
				if (itemType != null) {
					list.add(readObject(item, itemType));
				}
			}
			break;
		case REF:
			pending.add(new PendingRef(object, feature, text(child)));
			break;
		case REF_LIST:
			for (Element item : children(child)) {
				if (feature.itemTag.equals(name(item))) {
					for (Element ref : children(item)) {
						if (feature.innerTag.equals(name(ref))) {
							pending.add(new PendingRef(object, feature, text(ref)));
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads ADMIN-DATA/SDGS/SDG[GID=EXTENSIONS]/SD[GID=key] into the object's extension map.
	 *
	 * @param object the object read
	 * @param feature its EXTENSIONS feature
	 * @param element its element
	 */
	@SuppressWarnings("unchecked")
	private void readExtensions(EObject object, Feature feature, Element element) {
		Map<String, Object> map = (Map<String, Object>) ArxmlSchema.get(object, feature.field);
		for (Element adminData : children(element)) {
			if (!"ADMIN-DATA".equals(name(adminData))) {
				continue;
			}
			for (Element sdgs : children(adminData)) {
				if (!"SDGS".equals(name(sdgs))) {
					continue;
				}
				for (Element sdg : children(sdgs)) {
					if ("SDG".equals(name(sdg)) && ArxmlWriter.EXTENSIONS_GID.equals(sdg.getAttribute("GID"))) {
						for (Element sd : children(sdg)) {
							if ("SD".equals(name(sd))) {
								map.put(sd.getAttribute("GID"), text(sd));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets a TEXT or CONTENT feature, converted to the setter's type.
	 *
	 * @param object the object read
	 * @param feature the feature
	 * @param text the text read
	 */
	private static void setText(EObject object, Feature feature, String text) {
		Class<?> type = ArxmlSchema.setterType(object, feature.field);
		Object value = text;
		// Boolean.valueOf gives true only for the text "true", in any case, so a value written as
		// "1" reads as false in this stub, though the XML Schema boolean type accepts 1 as true.
		if (type == Boolean.class) {
			value = Boolean.valueOf(text);
		} else if (type == URI.class) {
			try {
				value = new URI(text);
			} catch (URISyntaxException e) {
				value = null;
			}
		}
		ArxmlSchema.set(object, feature.field, value);
	}

	/**
	 * @param element an element
	 * @return its child elements
	 */
	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/**
	 * @param element an element
	 * @return its name without a namespace prefix
	 */
	private static String name(Element element) {
		String name = element.getNodeName();
		return name.substring(name.indexOf(':') + 1);
	}

	/**
	 * @param element an element
	 * @return its text, trimmed
	 */
	private static String text(Element element) {
		return element.getTextContent().trim();
	}
}
