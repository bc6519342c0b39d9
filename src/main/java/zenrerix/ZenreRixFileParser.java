/*
 * Turns the gcov output of one run into coverage data. parse reads a gcov file line by line and
 * splits it into sections at each "Source:" header. For each section it collects the execution
 * count of every executable line into a map ordered by line number. When a section ends, or the
 * file does, store passes the map to the shared InfoCoverage instance, writes the percentage and
 * line total into the project's persistent properties, and puts an info marker on each line with a
 * zero count. findSourceFile ties a section to a C file of the gcov file's project; sections of
 * other files are read but dropped.
 */
package zenrerix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

import zenrerix.navigator.InfoCoverage;

/**
 * Reads the gcov files of a covered project: records the executed lines of each C file in
 * {@link InfoCoverage} and in the project's persistent properties, and marks the lines never
 * executed in the C files.
 */
public class ZenreRixFileParser {

	/**
	 * Type of the markers put on the lines never executed
	 */
	private static final String MARKER_TYPE = IMarker.PROBLEM;

	/**
	 * Line of a gcov file: execution count, line number and source text. For example,
	 * "        3:   19:		s += twice(i);" gives "3", 19. The count is "-" for a line that is not
	 * executable and "#####" (or "=====") for one never executed; a '*' after a count tells that
	 * some blocks of the line were not run.
	 */
	private static Pattern linePattern = Pattern.compile("^\\s*([^:\\s]+):\\s*([0-9]+):(.*)$");

	/**
	 * Holds no state; each parse call works only on its own locals.
	 */
	public ZenreRixFileParser() {
	}

	/**
	 * Parses a gcov file. Each section starting with a "Source:" line gives the figures of that
	 * source; only C files (.c, .cpp) of the gcov file's project are recorded and marked.
	 * 
	 * @param gcovFile
	 * 			A gcov file of a covered project
	 */
	public void parse(IFile gcovFile) {
		IProject project = gcovFile.getProject();
		// source and lines describe the section being read; both stay null until the first
		// "Source:" header, so lines before it are skipped.
		IFile source = null;
		Map<Integer, Long> lines = null;

		try {
			// No charset is given, so the contents are decoded with the platform's default
			// charset.
			BufferedReader in = new BufferedReader(new InputStreamReader(gcovFile.getContents()));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					Matcher matcher = linePattern.matcher(line);
					// Lines without the count:number: shape, such as blank ones, are skipped.
					if (!matcher.find()) {
						continue;
					}
					String count = matcher.group(1);
					int lineNumber = Integer.parseInt(matcher.group(2));
					String text = matcher.group(3);

					if (lineNumber == 0) {
						// Header lines: a new source section closes the previous one.
						if (text.startsWith("Source:")) {
							// On the first header source is still null and store returns at once;
							// a section whose source was not found is likewise discarded here.
							store(source, lines);
							// For example, "        -:    0:Source:src/a.c" gives the text
							// "Source:src/a.c" and so the name "src/a.c", which findSourceFile
							// resolves from the project folder.
							source = findSourceFile(project, text.substring("Source:".length()));
							// A TreeMap keeps the lines in ascending order, so markers and figures
							// follow the file from top to bottom.
							lines = new TreeMap<Integer, Long>();
						}
					} else if (lines != null && !"-".equals(count)) {
						if (count.startsWith("#####") || count.startsWith("=====")) {
							// Never-run lines are stored as 0, which store and InfoCoverage read
							// as not executed.
							lines.put(lineNumber, 0L);
						} else {
							// The '*' suffix is dropped, so "3*" counts as 3 runs.
							lines.put(lineNumber, Long.valueOf(count.replace("*", "")));
						}
					}
				}
			} finally {
				in.close();
			}
			// The last section has no following header, so it is stored once the whole file is
			// read and closed.
			store(source, lines);
		} catch (IOException e) {
			// Read and workspace failures are only printed; sections stored before the failure
			// keep their markers and figures.
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the coverage markers of a file.
	 * 
	 * @param file
	 * 			A C file
	 * @throws CoreException
	 * 			If the markers cannot be removed
	 */
	public static void deleteMarkers(IFile file) throws CoreException {
		// Exact type only: subtypes such as the compiler's problem markers are kept.
		file.deleteMarkers(MARKER_TYPE, false, IResource.DEPTH_ZERO);
	}

	/**
	 * Records the figures of one source section and marks its lines never executed.
	 */
	private void store(IFile source, Map<Integer, Long> lines) throws CoreException {
		// No C file of the project matched the section, so nothing is recorded or marked.
		if (source == null) {
			return;
		}
		// Old markers go first, so parsing a new run replaces the markers of the previous one
		// instead of adding to them.
		deleteMarkers(source);

		int executedLines = 0;
		for (Map.Entry<Integer, Long> line : lines.entrySet()) {
			// Any positive count means executed; a count of 0 gets a marker instead.
			if (line.getValue() > 0) {
				executedLines++;
			} else {
				IMarker marker = source.createMarker(MARKER_TYPE);
				marker.setAttribute(IMarker.MESSAGE, "Line never executed");
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				marker.setAttribute(IMarker.LINE_NUMBER, line.getKey().intValue());
			}
		}
		// InfoCoverage keeps this map itself; parse creates a new map for each section, so this
		// one is not changed afterwards.
		InfoCoverage.eInstance.setCoverageInfo(source, lines);

		// The figures outlive the session in the project's properties, keyed by the file's path.
		double percent = lines.isEmpty() ? 0 : 100.0 * executedLines / lines.size();
		IProject project = source.getProject();
		String qualifier = source.getFullPath().toString();
		// Locale.ROOT writes a '.' decimal point, the form Double.parseDouble expects when
		// InfoCoverage reads the value back.
		project.setPersistentProperty(new QualifiedName(qualifier, InfoCoverage.PERCENT_PROPERTY), String.format(Locale.ROOT, "%.2f", percent));
		project.setPersistentProperty(new QualifiedName(qualifier, InfoCoverage.TOTAL_LINE_PROPERTY), Integer.toString(lines.size()));
	}

	/**
	 * Finds the C file of the project at the location a gcov file names; a relative name is taken
	 * from the project folder, where the build runs the compiler.
	 * 
	 * @return The file, null when it is not a C file of the project
	 */
	private IFile findSourceFile(IProject project, String sourceName) {
		// Surrounding blanks are trimmed; for example, "src/a.c" in a project whose folder is
		// /ws/P becomes /ws/P/src/a.c.
		IPath location = new Path(sourceName.trim());
		if (!location.isAbsolute()) {
			location = project.getLocation().append(location);
		}
		// A linked source is found both in its own project and in the simulation project.
		for (IFile file : project.getWorkspace().getRoot().findFilesForLocationURI(location.toFile().toURI())) {
			String name = file.getName();
			// Only a file of this same project with a .c or .cpp name is taken; a header, or a
			// copy in another project, yields null and the section is dropped.
			if (file.getProject().equals(project) && (name.endsWith(".c") || name.endsWith(".cpp"))) {
				return file;
			}
		}
		return null;
	}
}
