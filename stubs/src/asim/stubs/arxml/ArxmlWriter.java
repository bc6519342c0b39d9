// Stand-in support for Artop's AUTOSAR 2.1 / 3.x model saving: writes one file's model back as .arxml.
package asim.stubs.arxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import asim.stubs.arxml.ArxmlSchema.Feature;

/**
 * Writes the model of one file in the structure {@link ArxmlReader} reads: each feature as the
 * child element the schema part names, references as DEST-typed /pkg/sub/Short paths.
 */
final class ArxmlWriter {

	/** The GID of the SDG that holds an extension map. */
	static final String EXTENSIONS_GID = "EXTENSIONS";

	/** The XML declaration, on a line of its own. */
	private static final byte[] XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8);

	/** The schema part of the release written. */
	private final ArxmlSchema schema;

	/**
	 * @param schema the schema part of the release written
	 */
	ArxmlWriter(ArxmlSchema schema) {
		this.schema = schema;
	}

	/**
	 * @param root the root object of a file
	 * @param rootAttributes the attributes of the AUTOSAR element; the release's namespace if empty
	 * @return the file content, UTF-8
	 */
	byte[] write(EObject root, Map<String, String> rootAttributes) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.setXmlStandalone(true);
			Element element = doc.createElement("AUTOSAR");
			if (rootAttributes.isEmpty()) {
				element.setAttribute("xmlns", schema.defaultNamespace);
			}
			for (Map.Entry<String, String> attribute : rootAttributes.entrySet()) {
				element.setAttribute(attribute.getKey(), attribute.getValue());
			}
			doc.appendChild(element);
			writeFeatures(doc, element, root);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(XML_DECLARATION);
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toByteArray();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param doc the document
	 * @param element the element of the object
	 * @param object the object whose features are written
	 */
	private void writeFeatures(Document doc, Element element, EObject object) {
		for (Feature feature : schema.featuresOf(object.getClass())) {
			Object value = ArxmlSchema.get(object, feature.field);
			switch (feature.kind) {
			case TEXT:
				if (value != null) {
					child(doc, element, feature.tags[0]).setTextContent(toText(value));
				}
				break;
			case CONTENT:
				if (value != null) {
					element.setTextContent(toText(value));
				}
				break;
			case ONE:
				if (value != null) {
					writeFeatures(doc, child(doc, element, feature.tags[0]), (EObject) value);
				}
				break;
			case LIST:
				List<?> items = (List<?>) value;
				if (!items.isEmpty()) {
					Element wrapper = child(doc, element, feature.tags[0]);
					for (Object item : items) {
						String tag = feature.itemTag != null ? feature.itemTag : schema.tagOf((EObject) item);
						if (tag != null) {
							writeFeatures(doc, child(doc, wrapper, tag), (EObject) item);
						}
					}
				}
				break;
			case REF:
				if (value != null) {
					writeRef(doc, element, feature.tags[0], (EObject) value);
				}
				break;
			case REF_LIST:
				List<?> targets = (List<?>) value;
				if (!targets.isEmpty()) {
					Element wrapper = child(doc, element, feature.tags[0]);
					for (Object target : targets) {
						writeRef(doc, child(doc, wrapper, feature.itemTag), feature.innerTag, (EObject) target);
					}
				}
				break;
			case EXTENSIONS:
				writeExtensions(doc, element, (Map<?, ?>) value);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the string values of an extension map as ADMIN-DATA/SDGS/SDG/SD.
	 *
	 * @param doc the document
	 * @param element the element of the object
	 * @param map the extension map
	 */
	private static void writeExtensions(Document doc, Element element, Map<?, ?> map) {
		Element sdg = null;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
				if (sdg == null) {
					sdg = child(doc, child(doc, child(doc, element, "ADMIN-DATA"), "SDGS"), "SDG");
					sdg.setAttribute("GID", EXTENSIONS_GID);
				}
				Element sd = child(doc, sdg, "SD");
				sd.setAttribute("GID", (String) entry.getKey());
				sd.setTextContent((String) entry.getValue());
			}
		}
	}

	/**
	 * @param doc the document
	 * @param parent the element holding the reference
	 * @param tag the reference element name
	 * @param target the referenced object
	 */
	private void writeRef(Document doc, Element parent, String tag, EObject target) {
		Element ref = child(doc, parent, tag);
		String dest = schema.tagOf(target);
		if (dest != null) {
			ref.setAttribute("DEST", dest);
		}
		ref.setTextContent(ArxmlModels.pathOf(target));
	}

	/**
	 * @param value a TEXT or CONTENT value
	 * @return its XML text
	 */
	private static String toText(Object value) {
		return String.valueOf(value);
	}

	/**
	 * @param doc the document
	 * @param parent an element
	 * @param tag a name
	 * @return a new child element of parent
	 */
	private static Element child(Document doc, Element parent, String tag) {
		Element child = doc.createElement(tag);
		parent.appendChild(child);
		return child;
	}
}
