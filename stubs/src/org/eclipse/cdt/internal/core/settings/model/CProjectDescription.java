/*
 * Stand-in for Eclipse CDT's project description implementation
 * (org.eclipse.cdt.internal.core.settings.model.CProjectDescription), which no registry serves: it keeps
 * the include paths of a project in the project's .cproject file.
 */
package org.eclipse.cdt.internal.core.settings.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The project description of one project, read from and written to its <code>.cproject</code>
 * file:
 *
 * <pre>
 * &lt;cproject&gt;
 * 	&lt;includePath value="/P/SWC_Sources/inc"/&gt;
 * &lt;/cproject&gt;
 * </pre>
 */
public class CProjectDescription implements ICProjectDescription {

	/** The name of the settings file at the root of a C project. */
	public static final String SETTINGS_FILE_NAME = ".cproject";

	/**
	 * CDT's own .cproject file holds build configurations and has no includePath elements, so a
	 * file it wrote gives no include paths here.
	 */
	private static final String ROOT_ELEMENT = "cproject";
	private static final String INCLUDE_PATH_ELEMENT = "includePath";
	private static final String VALUE_ATTRIBUTE = "value";

	private final IProject project;

	/**
	 * @param project the project whose settings this description reads and writes
	 */
	public CProjectDescription(IProject project) {
		this.project = project;
	}

	/**
	 * Reads the include paths from the <code>.cproject</code> file on disk, so that a file
	 * the workspace has not refreshed yet is read as well.
	 *
	 * @return the include paths, empty when the project has no settings file
	 */
	public List<String> getIncludePaths() {
		List<String> includePaths = new ArrayList<String>();
		IPath location = this.project.getFile(SETTINGS_FILE_NAME).getLocation();
		if (location == null || !location.toFile().isFile()) {
			return includePaths;
		}
		try {
			File file = location.toFile();
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			NodeList nodes = document.getElementsByTagName(INCLUDE_PATH_ELEMENT);
			for (int i = 0; i < nodes.getLength(); i++) {
				includePaths.add(((Element) nodes.item(i)).getAttribute(VALUE_ATTRIBUTE));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return includePaths;
	}

	/**
	 * Writes the include paths to the <code>.cproject</code> file through the workspace, which
	 * creates the file when needed.
	 */
	public void setIncludePaths(List<String> includePaths) {
		try {
			// The file is rebuilt from the include paths alone, so anything else in an existing
			// .cproject is dropped, unlike CDT, which keeps include paths as entries of each build
			// configuration.
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement(ROOT_ELEMENT);
			document.appendChild(root);
			for (String includePath : includePaths) {
				Element element = document.createElement(INCLUDE_PATH_ELEMENT);
				element.setAttribute(VALUE_ATTRIBUTE, includePath);
				root.appendChild(element);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			transformer.transform(new DOMSource(document), new StreamResult(out));

			IFile file = this.project.getFile(SETTINGS_FILE_NAME);
			// The file may exist on disk without the workspace knowing it yet.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
			if (file.exists()) {
				file.setContents(new ByteArrayInputStream(out.toByteArray()), true, false, null);
			} else {
				file.create(new ByteArrayInputStream(out.toByteArray()), true, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
