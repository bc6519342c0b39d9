// Stand-in support for Artop's AUTOSAR 2.1 / 3.x model loading: the EMF resource of one .arxml file.
package asim.stubs.arxml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

/**
 * The model read from one .arxml file: its AUTOSAR root object is the only content. The resource
 * keeps the attributes of the file's AUTOSAR element and the content as last read or written, so
 * that saving rewrites only files whose model changed.
 */
public class ArxmlResource extends ResourceImpl {

	/** The schema part of the file's release. */
	final ArxmlSchema schema;

	/** The attributes of the AUTOSAR element, in file order. */
	final Map<String, String> rootAttributes = new LinkedHashMap<String, String>();

	/** The file content as last read or written, as this resource would write it. */
	byte[] savedContent;

	/**
	 * @param uri the platform:/resource URI of the file
	 * @param schema the schema part of the file's release
	 */
	ArxmlResource(URI uri, ArxmlSchema schema) {
		super(uri);
		this.schema = schema;
		// The resource counts as loaded from the moment it is created, so EMF's load(Map) on it
		// does nothing in this stub, whereas an Artop resource fills its contents from its file
		// when loaded.
		setLoaded(true);
	}

	/**
	 * @return the content this resource writes for its model, or null when it holds none
	 */
	byte[] serialize() {
		return getContents().isEmpty() ? null : new ArxmlWriter(schema).write(getContents().get(0), rootAttributes);
	}

	/**
	 * Writes the model as .arxml.
	 *
	 * @param outputStream where the content goes
	 * @param options not used
	 * @throws IOException if writing fails
	 */
	@Override
	protected void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
		byte[] content = serialize();
		if (content != null) {
			outputStream.write(content);
			savedContent = content;
		}
	}
}
