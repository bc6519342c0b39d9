package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.equinox.app.IApplicationContext;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.calveria.ecl.pluglet.scripting.CLIApplication;

/**
 * The batch scripts through the headless application asim.stubs.batch: a batch script run stops at the
 * licence with a non-zero status. Rules: how GenerateWrapper turns its scenario arguments (a
 * matrix given as several shell words, or one scenario per serie) into the matrix of short names
 * and the map of paths, and the argument errors it ends with (tried behind the licence: the
 * parsing the script runs right after its check).
 */
public class BatchScriptsTest {

	@Test
	public void batchScriptStopsAtTheLicence() throws Exception {
		Map<Object, Object> arguments = new HashMap<>();
		arguments.put(IApplicationContext.APPLICATION_ARGS, new String[] { "LoadLastReport", "-project", "Anything" });
		IApplicationContext context = new IApplicationContext() {
			@Override public Map getArguments() { return arguments; }
			@Override public void applicationRunning() { }
			@Override public String getBrandingApplication() { return null; }
			@Override public String getBrandingName() { return null; }
			@Override public String getBrandingDescription() { return null; }
			@Override public String getBrandingId() { return null; }
			@Override public String getBrandingProperty(String key) { return null; }
			@Override public Bundle getBrandingBundle() { return null; }
			@Override public void setResult(Object result, org.eclipse.equinox.app.IApplication application) { }
		};
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setErr(new PrintStream(printed, true));
		Object status;
		try {
			status = new CLIApplication().start(context);
		} finally {
			System.setErr(err);
		}
		assertEquals(1, status);
		assertTrue(printed.toString().contains("No license for ASim"), printed.toString());
	}

	@Test
	public void generateWrapperTurnsScenarioArgumentsIntoMatrixAndMap() throws Exception {
		File folder = Files.createTempDirectory("scenarios").toFile();
		for (String name : new String[] { "a.isn", "b.isn", "notes.txt" }) {
			new File(folder, name).createNewFile();
		}
		String a = folder + "/a.isn";
		String b = folder + "/b.isn";

		GenerateWrapper script = parse("-project", "P", "-scenarioCMatrix", "{{/d/a.c,", "/d/b.c},", "{/d/c.c}}",
				"-oneIsnScenPerSerie", a, b, folder + "/notes.txt", folder + "/missing.isn");
		assertEquals("{{a, b}, {c}}", field(script, "scenarioCMatrix"));
		assertEquals(Map.of("a", "/d/a.c", "b", "/d/b.c", "c", "/d/c.c"), field(script, "scenarioCMap"));
		assertEquals("{{a}, {b}}", field(script, "scenarioIsnMatrix"));
		assertEquals(Map.of("a", a, "b", b), field(script, "scenarioIsnMap"));

		script = parse("-project", "P", "-scenarioIsnMatrix", "C:\\s\\one.isn");
		assertEquals("{{one}}", field(script, "scenarioIsnMatrix"));
		assertEquals(Map.of("one", "C:/s/one.isn"), field(script, "scenarioIsnMap"));
		assertEquals("", field(script, "scenarioCMatrix"));

		assertEquals("\"scenarioCMatrix\" argument and \"oneCScenPerSerie\" argument are used together. You cannot mix these arguments",
				parseError("-project", "P", "-scenarioCMatrix", "{{/d/a.c}}", "-oneCScenPerSerie", "/d/b.c"));
		assertEquals("Extension of scenario /d/a is missing", parseError("-project", "P", "-scenarioCMatrix", "{{/d/a}}"));
		assertEquals("No scenario has been found, you must specify at least 1 \"C\" scenario or 1 \"Isn\" scenario.",
				parseError("-project", "P"));
		assertEquals("Missing argument -project", parseError("-scenarioCMatrix", "{{/d/a.c}}"));
	}

	/**
	 * Runs the script as the application does (it stops at the licence), then the argument parsing
	 * that follows the licence check.
	 */
	private static GenerateWrapper parse(String... arguments) throws Exception {
		GenerateWrapper script = new GenerateWrapper();
		PrintStream err = System.err;
		PrintStream out = System.out;
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {
			assertEquals(1, script.execute("GenerateWrapper", arguments));
			Method getInputParameters = GenerateWrapper.class.getDeclaredMethod("getInputParameters");
			getInputParameters.setAccessible(true);
			getInputParameters.invoke(script);
		} finally {
			System.setErr(err);
			System.setOut(out);
		}
		return script;
	}

	/**
	 * @return the message of the error that ends the parsing
	 */
	private static String parseError(String... arguments) throws Exception {
		try {
			parse(arguments);
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
		throw new AssertionError("no error");
	}

	private static Object field(GenerateWrapper script, String name) throws Exception {
		Field field = GenerateWrapper.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(script);
	}
}
