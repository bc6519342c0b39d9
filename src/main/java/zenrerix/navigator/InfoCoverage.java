/*
 * Keeps in memory the per-line execution counts that ZenreRixFileParser stores for each C file,
 * together with the character offsets where that file's lines start, and answers the navigator's
 * queries about a function, file, folder or project. A function's lines are found by turning its
 * source range into line numbers through those offsets. Any other element sums the figures of the
 * files under its path. After cleanInfos, or while nothing is parsed for a project, the figures
 * come from the project properties the parser wrote. Writers and readers synchronize on the
 * instance.
 */
package zenrerix.navigator;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Coverage results of the C files of the covered projects, as the gcov files were parsed
 */
public class InfoCoverage {

	/**
	 * Local name of the project property holding the percentage of executed lines of a C file; the
	 * qualifier is the file's workspace path.
	 */
	public static final String PERCENT_PROPERTY = "persent";

	/**
	 * Local name of the project property holding the number of executable lines of a C file; the
	 * qualifier is the file's workspace path.
	 */
	public static final String TOTAL_LINE_PROPERTY = "totalLine";

	/**
	 * For each project, the executable lines of each parsed C file with their execution counts.
	 */
	private Map<IProject, Map<IFile, Map<Integer, Long>>> project2files;

	/**
	 * For each parsed C file, the offset in its text where each line starts.
	 */
	private Map<IFile, int[]> file2lineOffsets;

	/**
	 * Singleton
	 */
	private InfoCoverage() {
		project2files = new HashMap<IProject, Map<IFile, Map<Integer, Long>>>();
		file2lineOffsets = new HashMap<IFile, int[]>();
	}

	/**
	 * The one instance: the parser fills it, and the navigator's label provider and bar painter
	 * read it.
	 */
	public static InfoCoverage eInstance = new InfoCoverage();

	/**
	 * Records the executable lines of a C file as a gcov file gave them, replacing what was known
	 * of that file.
	 * 
	 * @param file
	 * 			The C file
	 * @param lines
	 * 			The execution count of each executable line, 0 for a line never executed
	 */
	public void setCoverageInfo(IFile file, Map<Integer, Long> lines) {
		// The file is read before taking the lock that the view's painting waits for.
		int[] lineOffsets = readLineOffsets(file);
		// Counts and offsets are put under the same lock, so a reader never sees the counts of a
		// file without its offsets.
		synchronized (this) {
			// The inner map is created for the first file of each project.
			Map<IFile, Map<Integer, Long>> files = project2files.get(file.getProject());
			if (files == null) {
				files = new HashMap<IFile, Map<Integer, Long>>();
				project2files.put(file.getProject(), files);
			}
			// A second parse of the same file replaces both its counts and its offsets.
			files.put(file, lines);
			file2lineOffsets.put(file, lineOffsets);
		}
	}

	/**
	 * Coverage figures of an element: a function counts the executable lines of its text, a
	 * translation unit those of its file, a folder or project those of every parsed C file below
	 * it. When nothing was parsed for the project since the last {@link #cleanInfos()}, files
	 * and folders get the figures kept in the project's persistent properties (functions get
	 * none).
	 * 
	 * @param project
	 * 			The project of the element
	 * @param cElement
	 * 			A C project, folder, translation unit or function
	 * @return The figures, null when no parsed C file lies in the element
	 */
	public synchronized InfoDetails getCoverageInfo(IProject project, ICElement cElement) {
		// null here means no file of the project was parsed since the last clean, which selects
		// the stored figures below.
		Map<IFile, Map<Integer, Long>> files = project2files.get(project);

		if (cElement instanceof IFunction) {
			// The stored properties hold only totals per file, so a function of an unparsed file
			// cannot get figures from them.
			if (files == null || !files.containsKey(cElement.getResource())) {
				return null;
			}
			try {
				// The function's text runs from its first to its last character.
				ISourceRange range = ((IFunction) cElement).getSourceRange();
				int[] lineOffsets = file2lineOffsets.get(cElement.getResource());
				// lineOf gives 1-based lines, matching the gcov line numbers used as keys.
				int startLine = lineOf(lineOffsets, range.getStartPos());
				int endLine = lineOf(lineOffsets, range.getStartPos() + range.getLength() - 1);
				InfoDetails details = new InfoDetails();
				for (Map.Entry<Integer, Long> line : files.get(cElement.getResource()).entrySet()) {
					if (line.getKey() >= startLine && line.getKey() <= endLine) {
						// Each key within the range is one executable line; it counts as executed
						// when its count is positive.
						details.add(1, line.getValue() > 0 ? 1 : 0);
					}
				}
				// A function without executable lines was not compiled into the covered target.
				return details.totalLines > 0 ? details : null;
			} catch (CModelException e) {
				// A function whose range cannot be read shows no figures.
				return null;
			}
		}

		// Once any file of the project is parsed, only parsed files count; the stored figures of
		// the others are not merged in.
		Map<IFile, InfoDetails> infos = files != null ? summarize(files) : readStoredInfos(project);
		IResource resource = cElement.getResource();
		InfoDetails details = null;
		for (Map.Entry<IFile, InfoDetails> info : infos.entrySet()) {
			// IPath.isPrefixOf compares whole segments: /P matches /P/src/a.c, a file matches
			// itself, and /P/sr does not match /P/src/a.c.
			if (resource.getFullPath().isPrefixOf(info.getKey().getFullPath())) {
				if (details == null) {
					details = new InfoDetails();
				}
				// Line counts are summed, so the percentage is weighted by file size: 8 of 13 and
				// 2 of 2 give 10 of 15, 66.67 %, not the mean of the two files.
				details.add(info.getValue().totalLines, info.getValue().executedLines);
			}
		}
		// null when no file lies under the element, which the navigator shows as N/A with a grey
		// bar.
		return details;
	}

	/**
	 * Forgets every result parsed so far.
	 */
	public synchronized void cleanInfos() {
		// The persistent properties are left as they are, so later queries for a project fall back
		// to them.
		project2files.clear();
		file2lineOffsets.clear();
	}

	/**
	 * @return The offset where each line of the file's text starts, in the file's charset
	 */
	private int[] readLineOffsets(IFile file) {
		List<Integer> offsets = new ArrayList<Integer>();
		offsets.add(0);
		try {
			// Decoding with the file's charset makes the offsets count characters rather than
			// bytes.
			Reader in = new InputStreamReader(file.getContents(true), file.getCharset());
			try {
				int offset = 0;
				int c;
				while ((c = in.read()) >= 0) {
					offset++;
					// Each '\n' starts a new line at the following offset; a '\r' before it stays
					// in the line it ends, so CRLF files get the same line numbers.
					if (c == '\n') {
						offsets.add(offset);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
		int[] result = new int[offsets.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = offsets.get(i);
		}
		return result;
	}

	/**
	 * @return The 1-based line holding a text offset
	 */
	private int lineOf(int[] lineOffsets, int offset) {
		// Counts the line starts at or before the offset: with starts 0, 10 and 20, offset 9 gives
		// 1, offset 10 gives 2, and any offset from 20 on gives 3.
		int line = 0;
		while (line < lineOffsets.length && lineOffsets[line] <= offset) {
			line++;
		}
		return line;
	}

	/**
	 * @return The figures of each parsed file
	 */
	private Map<IFile, InfoDetails> summarize(Map<IFile, Map<Integer, Long>> files) {
		Map<IFile, InfoDetails> infos = new HashMap<IFile, InfoDetails>();
		for (Map.Entry<IFile, Map<Integer, Long>> file : files.entrySet()) {
			InfoDetails details = new InfoDetails();
			for (Long count : file.getValue().values()) {
				// Every stored key is an executable line; a positive count makes it executed.
				details.add(1, count > 0 ? 1 : 0);
			}
			infos.put(file.getKey(), details);
		}
		return infos;
	}

	/**
	 * Reads the figures the parser kept in the project's persistent properties, e.g.
	 * <code>/P/SWC_Sources/a.c:totalLine = 13</code> and <code>/P/SWC_Sources/a.c:persent = 61.54</code>.
	 * 
	 * @return The figures of each file named there
	 */
	private Map<IFile, InfoDetails> readStoredInfos(IProject project) {
		Map<IFile, InfoDetails> infos = new HashMap<IFile, InfoDetails>();
		try {
			Map<QualifiedName, String> properties = project.getPersistentProperties();
			for (Map.Entry<QualifiedName, String> property : properties.entrySet()) {
				// Each property is paired with the percent property of the same file qualifier;
				// only totalLine entries that have such a partner produce figures, so each file
				// counts once.
				String percent = properties.get(new QualifiedName(property.getKey().getQualifier(), PERCENT_PROPERTY));
				if (TOTAL_LINE_PROPERTY.equals(property.getKey().getLocalName()) && percent != null) {
					int totalLines = Integer.parseInt(property.getValue());
					InfoDetails details = new InfoDetails();
					// The executed count is rebuilt from the rounded percentage: 61.54 of 13 lines
					// gives 8.0002, which rounds to 8.
					details.add(totalLines, (int) Math.round(Double.parseDouble(percent) * totalLines / 100));
					// getFile only builds a handle from the workspace path in the qualifier,
					// whether or not the file still exists.
					infos.put(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(property.getKey().getQualifier())), details);
				}
			}
		} catch (CoreException e) {
			// If the properties cannot be read, the map stays empty, and every element then shows
			// no figures.
			e.printStackTrace();
		}
		return infos;
	}

	/**
	 * Coverage figures of an element
	 */
	public class InfoDetails {

		/**
		 * Number of executable lines
		 */
		protected int totalLines;
		/**
		 * Number of executable lines run at least once
		 */
		protected int executedLines;
		/**
		 * Executed lines in percent of the executable lines, 0 when there are none
		 */
		protected double percent;

		/**
		 * Adds lines to the figures.
		 */
		private void add(int total, int executed) {
			totalLines += total;
			executedLines += executed;
			// The percentage is recomputed on each add, so it always matches the totals; with no
			// lines it is 0.
			percent = totalLines > 0 ? 100.0 * executedLines / totalLines : 0;
		}
	}
}
