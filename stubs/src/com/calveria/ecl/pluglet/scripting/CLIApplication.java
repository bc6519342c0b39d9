// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the headless
// application that runs one batch script by name, and the base class of batch scripts.
package com.calveria.ecl.pluglet.scripting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

import com.calveria.ecl.pluglet.scripting.host.ScriptRegistry;

/**
 * Headless application {@code asim.stubs.batch}: its first argument names a batch script
 * registered through the {@code asim.stubs.scripts} extension point ({@code batchScript}
 * element), the other arguments go to that script. The exit status is the script's status: 0, or
 * the status given to {@link AbstractBatchScript#error(String, int)} (1 for the other errors).
 */
public class CLIApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] arguments = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		context.applicationRunning();
		if (arguments == null || arguments.length == 0) {
			System.err.println("Usage: <batch script> <arguments>; batch scripts: " + ScriptRegistry.getBatchScriptNames());
			return Integer.valueOf(1);
		}
		AbstractBatchScript script = ScriptRegistry.createBatchScript(arguments[0]);
		if (script == null) {
			System.err.println("Unknown batch script " + arguments[0] + "; batch scripts: " + ScriptRegistry.getBatchScriptNames());
			return Integer.valueOf(1);
		}
		int status = script.execute(arguments[0], Arrays.copyOfRange(arguments, 1, arguments.length));
		System.out.flush();
		System.err.flush();
		return Integer.valueOf(status);
	}

	@Override
	public void stop() {
	}

	/**
	 * Ends a batch script run with a status.
	 */
	private static class BatchError extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final int status;

		BatchError(String message, int status, Throwable cause) {
			super(message, cause);
			this.status = status;
		}
	}

	/**
	 * Base class of the batch scripts. Arguments are options {@code -name value...}: the values of
	 * an option are the arguments up to the next one starting with '-'. Values of the options for
	 * which {@link #requiresJokerExpansion(String)} holds are expanded as file patterns ('*', '?')
	 * against the current directory.
	 */
	public static abstract class AbstractBatchScript {

		/**
		 * Progress monitor of the run; it prints the task names on the standard output.
		 */
		protected IProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void beginTask(String name, int totalWork) {
				setTaskName(name);
			}

			@Override
			public void setTaskName(String name) {
				if (name != null && !name.isEmpty()) {
					System.out.println(name);
				}
			}
		};

		private String name;

		private final Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();

		/**
		 * Prints the usage of the script with {@link #printUsage(String[])}.
		 */
		public abstract void usage();

		/**
		 * Runs the script.
		 *
		 * @param args the arguments given after the script name
		 * @throws Exception any failure, which ends the run with status 1
		 */
		public abstract void main(String[] args) throws Exception;

		/**
		 * Tells whether the values of an option are file patterns to expand.
		 *
		 * @param option the option name, without '-'
		 * @return false unless a script says otherwise
		 */
		protected boolean requiresJokerExpansion(String option) {
			return false;
		}

		/**
		 * Prints the usage line of the script followed by its options, one a line.
		 *
		 * @param options the option descriptions
		 */
		protected void printUsage(String[] options) {
			System.out.println("Usage: " + name);
			for (String option : options) {
				System.out.println("\t" + option);
			}
			System.out.flush();
		}

		/**
		 * Gets the value of an option (its values joined by a blank, as a value split by the shell).
		 *
		 * @param option the option name, without '-'
		 * @param required whether a missing option ends the run with an error
		 * @return the value, "" for an option without value, null when the option is missing
		 */
		protected String arg(String option, boolean required) {
			List<String> values = options.get(option);
			if (values == null || (required && values.isEmpty())) {
				checkPresent(option, required);
				return null;
			}
			return String.join(" ", values);
		}

		/**
		 * Gets the values of an option.
		 *
		 * @param option the option name, without '-'
		 * @param required whether a missing option ends the run with an error
		 * @return the values, empty when the option is missing
		 */
		protected String[] args(String option, boolean required) {
			List<String> values = options.get(option);
			if (values == null || (required && values.isEmpty())) {
				checkPresent(option, required);
				return new String[0];
			}
			return values.toArray(new String[values.size()]);
		}

		/**
		 * Reads a yes/no option: "true" or "yes" (any case), or the option without value, is true.
		 *
		 * @param option the option name, without '-'
		 * @param defaultValue the value when the option is missing
		 * @return the value of the option
		 */
		protected boolean argIsTrue(String option, boolean defaultValue) {
			List<String> values = options.get(option);
			if (values == null) {
				return defaultValue;
			}
			if (values.isEmpty()) {
				return true;
			}
			return "true".equalsIgnoreCase(values.get(0)) || "yes".equalsIgnoreCase(values.get(0));
		}

		/**
		 * Ends the run with status 1.
		 *
		 * @param message the message printed on the error output
		 */
		protected static void error(String message) {
			throw new BatchError(message, 1, null);
		}

		/**
		 * Ends the run with a status.
		 *
		 * @param message the message printed on the error output
		 * @param status the exit status
		 */
		protected static void error(String message, int status) {
			throw new BatchError(message, status, null);
		}

		/**
		 * Ends the run with status 1 because of an exception.
		 *
		 * @param exception the cause, printed on the error output
		 */
		protected static void error(Throwable exception) {
			throw new BatchError(exception.getMessage() != null ? exception.getMessage() : exception.toString(), 1, exception);
		}

		/**
		 * Creates (if missing) and opens a workspace project. A name made of several segments is a
		 * folder path: the project takes its last segment as name and that folder as location.
		 *
		 * @param name the project name or folder
		 * @param monitor the progress monitor
		 * @return the open project
		 * @throws CoreException if the project cannot be created or opened
		 */
		protected IProject createProject(String name, IProgressMonitor monitor) throws CoreException {
			IPath path = IPath.fromOSString(name);
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IProject project = workspace.getRoot().getProject(path.lastSegment());
			if (!project.exists()) {
				IProjectDescription description = workspace.newProjectDescription(project.getName());
				if (path.segmentCount() > 1 || path.isAbsolute()) {
					description.setLocation(IPath.fromOSString(new File(name).getAbsolutePath()));
				}
				project.create(description, monitor);
			}
			project.open(monitor);
			return project;
		}

		/**
		 * Copies files and folders (with their content) into the root of a project.
		 *
		 * @param project the project to fill
		 * @param filesAndDirs paths of the files and folders
		 * @param monitor the progress monitor
		 * @throws CoreException if a resource cannot be written
		 */
		protected void populateProject(IProject project, String[] filesAndDirs, IProgressMonitor monitor) throws CoreException {
			for (String fileOrDir : filesAndDirs) {
				copy(new File(fileOrDir), project, monitor);
			}
		}

		private void copy(File source, IContainer target, IProgressMonitor monitor) throws CoreException {
			IPath name = IPath.fromOSString(source.getName());
			if (source.isDirectory()) {
				IFolder folder = target.getFolder(name);
				if (!folder.exists()) {
					folder.create(true, true, monitor);
				}
				File[] children = source.listFiles();
				Arrays.sort(children);
				for (File child : children) {
					copy(child, folder, monitor);
				}
			} else {
				IFile file = target.getFile(name);
				try (FileInputStream in = new FileInputStream(source)) {
					if (file.exists()) {
						file.setContents(in, true, false, monitor);
					} else {
						file.create(in, true, monitor);
					}
				} catch (IOException e) {
					error(e);
				}
			}
		}

		/**
		 * Runs the script: reads the options, calls {@link #main(String[])} and prints the error
		 * that ends it.
		 *
		 * @param scriptName the name the script is registered under
		 * @param arguments the arguments after the script name
		 * @return the exit status
		 */
		public int execute(String scriptName, String[] arguments) {
			name = scriptName;
			try {
				String option = null;
				for (String argument : arguments) {
					if (argument.startsWith("-") && argument.length() > 1) {
						option = argument.substring(1);
						options.putIfAbsent(option, new ArrayList<String>());
					} else if (option != null) {
						if (requiresJokerExpansion(option) && (argument.contains("*") || argument.contains("?"))) {
							options.get(option).addAll(expand(argument));
						} else {
							options.get(option).add(argument);
						}
					}
				}
				main(arguments);
				return 0;
			} catch (BatchError e) {
				System.out.flush();
				System.err.println("ERROR: " + e.getMessage());
				if (e.getCause() != null) {
					e.getCause().printStackTrace();
				}
				return e.status;
			} catch (Exception e) {
				System.out.flush();
				e.printStackTrace();
				return 1;
			}
		}

		private void checkPresent(String option, boolean required) {
			if (required) {
				usage();
				error("Missing argument -" + option);
			}
		}

		/**
		 * Expands a file pattern: the segments before the first one holding '*' or '?' name the
		 * folder searched, the others are matched as a glob. Matches are sorted.
		 */
		private static List<String> expand(String pattern) {
			String[] segments = pattern.replace('\\', '/').split("/");
			int first = 0;
			while (first < segments.length && !segments[first].contains("*") && !segments[first].contains("?")) {
				first++;
			}
			String prefix = String.join("/", Arrays.copyOfRange(segments, 0, first));
			if (pattern.startsWith("/") && prefix.isEmpty()) {
				prefix = "/";
			}
			final Path base = Paths.get(prefix);
			final Path root = prefix.isEmpty() ? Paths.get(".") : base;
			final PathMatcher matcher = FileSystems.getDefault().getPathMatcher(
					"glob:" + String.join("/", Arrays.copyOfRange(segments, first, segments.length)));
			List<String> result = new ArrayList<String>();
			if (!Files.isDirectory(root)) {
				return result;
			}
			try (Stream<Path> paths = Files.walk(root, segments.length - first)) {
				paths.forEach(path -> {
					Path relative = root.relativize(path);
					if (!relative.toString().isEmpty() && matcher.matches(relative)) {
						result.add(base.resolve(relative).toString());
					}
				});
			} catch (IOException e) {
				error(e);
			}
			result.sort(null);
			return result;
		}
	}
}
