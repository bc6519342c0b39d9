/*
 * Stand-in for the GCC tool chain and GCC error parser of Eclipse CDT's managed build
 * (org.eclipse.cdt.managedbuilder.gnu, org.eclipse.cdt.core.errorparsers), which no registry serves:
 * the command lines of Debian's gcc and the reading of its diagnostics, free of the workspace.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the gcc command lines of a C build, runs them and reads gcc's diagnostics.
 */
public final class GccToolChain {

	/** The compiler and linker driver, Debian's gcc found on the path. */
	public static final String GCC = "gcc";

	/**
	 * A diagnostic line of gcc: <code>file:line:col: error|warning: message</code> (the column
	 * may be missing, and "fatal error" counts as an error).
	 */
	private static final Pattern DIAGNOSTIC = Pattern.compile("^(.+?):(\\d+):(?:(\\d+):)? (fatal error|error|warning): (.*)$");

	private GccToolChain() {
	}

	/**
	 * One error or warning that gcc reported.
	 */
	public static final class Diagnostic {
		/** The file as gcc names it. */
		public final String file;
		/** The line, from 1. */
		public final int line;
		/** <code>true</code> for an error, <code>false</code> for a warning. */
		public final boolean error;
		/** The text after "error: " or "warning: ". */
		public final String message;

		Diagnostic(String file, int line, boolean error, String message) {
			this.file = file;
			this.line = line;
			this.error = error;
			this.message = message;
		}

		@Override
		public String toString() {
			return this.file + ":" + this.line + ": " + (this.error ? "error" : "warning") + ": " + this.message;
		}
	}

	/**
	 * The result of a run: exit value and the merged standard output and error.
	 */
	public static final class Result {
		/** The exit value of the process. */
		public final int exitValue;
		/** Everything the process printed. */
		public final String output;

		Result(int exitValue, String output) {
			this.exitValue = exitValue;
			this.output = output;
		}
	}

	/**
	 * The compile line of one C file, as the Debug configuration of a managed C project compiles
	 * (no optimisation, debug information, all warnings, one diagnostic per line).
	 *
	 * @param source the C file (file system path)
	 * @param object the object file to write (file system path); with coverage the
	 *               <code>.gcno</code> file goes beside it and the run writes the
	 *               <code>.gcda</code> file there too
	 * @param includePaths the include folders (file system paths)
	 * @param coverage whether to instrument for gcov
	 * @param profiling whether to instrument for gprof
	 * @return the command line
	 */
	public static List<String> compileCommand(String source, String object, List<String> includePaths, boolean coverage, boolean profiling) {
		List<String> command = new ArrayList<String>();
		command.add(GCC);
		for (String includePath : includePaths) {
			command.add("-I" + includePath);
		}
		command.add("-O0");
		command.add("-g3");
		command.add("-Wall");
		command.add("-c");
		command.add("-fmessage-length=0");
		if (coverage) {
			command.add("--coverage");
		}
		if (profiling) {
			command.add("-pg");
		}
		command.add("-o");
		command.add(object);
		command.add(source);
		return command;
	}

	/**
	 * The link line of the target executable.
	 *
	 * @param objects the object files (file system paths)
	 * @param target the executable to write (file system path)
	 * @param coverage whether the objects are instrumented for gcov
	 * @param profiling whether the objects are instrumented for gprof
	 * @return the command line
	 */
	public static List<String> linkCommand(List<String> objects, String target, boolean coverage, boolean profiling) {
		List<String> command = new ArrayList<String>();
		command.add(GCC);
		if (coverage) {
			command.add("--coverage");
		}
		if (profiling) {
			command.add("-pg");
		}
		command.add("-o");
		command.add(target);
		command.addAll(objects);
		return command;
	}

	/**
	 * Runs a command and waits for it. gcc runs in the C locale so that its diagnostics read
	 * "error" and "warning".
	 *
	 * @param command the command line
	 * @param directory the working directory
	 * @return the exit value and the output
	 * @throws IOException when the command cannot be started
	 * @throws InterruptedException when the wait is interrupted
	 */
	public static Result run(List<String> command, File directory) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(directory);
		builder.redirectErrorStream(true);
		builder.environment().put("LC_ALL", "C");
		Process process = builder.start();
		process.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return new Result(process.waitFor(), out.toString());
	}

	/**
	 * Reads the errors and warnings out of gcc's output; notes and other lines are skipped.
	 *
	 * @param output what gcc printed
	 * @return the diagnostics in the order printed
	 */
	public static List<Diagnostic> parseDiagnostics(String output) {
		List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
		for (String line : output.split("\\r?\\n")) {
			Matcher matcher = DIAGNOSTIC.matcher(line);
			if (matcher.matches()) {
				diagnostics.add(new Diagnostic(matcher.group(1), Integer.parseInt(matcher.group(2)),
						!"warning".equals(matcher.group(4)), matcher.group(5)));
			}
		}
		return diagnostics;
	}
}
