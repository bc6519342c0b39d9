/*
 * Stand-in for the vendor's CDT project helper (com.geensoft.cdt.project.CDTProjectManager), which no
 * registry serves: the target executable, build environment and C model of a simulation project.
 */
package com.geensoft.cdt.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.managedbuilder.internal.core.GeneratedMakefileBuilder;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Answers questions about the C build of a project: the executable the managed build makes, the
 * environment its tools run in, and the project's C model.
 */
public class CDTProjectManager {

	/** The shared instance. */
	public static final CDTProjectManager eINSTANCE = new CDTProjectManager();

	private CDTProjectManager() {
	}

	/**
	 * @param project a C project
	 * @return the executable the managed build links: <code>Debug/&lt;project name&gt;.exe</code>
	 */
	public IFile getTargetFile(IProject project) {
		return project.getFile(GeneratedMakefileBuilder.BUILD_FOLDER + "/" + project.getName() + ".exe");
	}

	/**
	 * The environment the project's tool chain runs in, as "NAME=value" entries: this process's
	 * environment with the tool chain's <code>bin</code> folder of the install location
	 * (<code>mingw/bin</code> for "MinGWToolchain", <code>cygwin/bin</code> for
	 * "CygwinToolchain", the project's <code>COMPILER_ID</code>) in front of the path.
	 *
	 * @param project a C project
	 * @return the environment
	 */
	public String[] getEnvVariable(IProject project) {
		String compilerId = readProperties(project).getProperty("COMPILER_ID");
		String toolFolder = null;
		if ("MinGWToolchain".equals(compilerId)) {
			toolFolder = "mingw";
		} else if ("CygwinToolchain".equals(compilerId)) {
			toolFolder = "cygwin";
		}
		List<String> environment = new ArrayList<String>();
		for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
			String value = entry.getValue();
			if (toolFolder != null && "PATH".equals(entry.getKey()) && Platform.getInstallLocation() != null) {
				File bin = new File(new File(Platform.getInstallLocation().getURL().getPath(), toolFolder), "bin");
				value = bin.getPath() + File.pathSeparator + value;
			}
			environment.add(entry.getKey() + "=" + value);
		}
		return environment.toArray(new String[environment.size()]);
	}

	/**
	 * @param project a project
	 * @return the C model of the project
	 */
	public ICProject getCProject(IProject project) {
		return CoreModel.getDefault().create(project);
	}

	/**
	 * @param project a C project
	 * @return whether the target executable exists on disk
	 */
	public boolean isTargetGenerated(IProject project) {
		IPath location = getTargetFile(project).getLocation();
		return location != null && location.toFile().isFile();
	}

	private Properties readProperties(IProject project) {
		Properties properties = new Properties();
		File file = new File(project.getLocation().toFile(), "ASim.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
