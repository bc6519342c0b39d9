/*
 * Parses a project's gmon/gprof.txt, a gprof text report, into Function objects linked by Caller
 * and SubRoutine edges, and caches them for the navigator through the eInstance singleton.
 * analyseProject reads the flat-profile section into one Function per row, then hands each
 * dash-separated call-graph block to createGraph, which merges graph data into those same objects
 * or appends new ones. Lists are cached per project in project2functions and per C element in
 * element2function, the latter filled lazily by name matching in getProfilingInfo. cleanInfos
 * drops a project's list and every element mapping, so the next lookup re-reads the file.
 * Function.equals decides which parsed entries count as the same function.
 */
package galviren.navigator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Profiling results analyzer
 */
public class InfoProfiling {
    
	/**
	 * Caller and subroutine lines share one shape: self time, children time, a called/total count,
	 * a name without spaces and a bracketed index, e.g. "    0.00    0.01     2/5     main [1]".
	 */
	private static Pattern callerPattern = Pattern.compile("^[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9/]+)[\\s]+([\\S]+)[\\s]+([\\(\\)\\[\\]0-9]+)");
	private static Pattern subRoutinePattern = Pattern.compile("^[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9/]+)[\\s]+([\\S]+)[\\s]+([\\(\\)\\[\\]0-9]+)");
	/**
	 * Primary line of a call-graph block: bracketed index at line start, percent, self, children,
	 * an integer call count, the name, then a final token without spaces.
	 */
	private static Pattern functionPattern = Pattern.compile("^\\[([0-9]+)\\][\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9]+)[\\s]+([\\S ]+)[\\s]+[\\S]+");
	/**
	 * Flat-profile rows: the full form has six numbers before the name; the partial form, tried
	 * only when the full one fails, has three.
	 */
	private static Pattern fullFlatPattern = Pattern.compile("^[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9]+)[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([\\S ]+)");
	private static Pattern partialFlatPattern = Pattern.compile("^[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([0-9.]+)[\\s]+([\\S ]+)");
	
	/**
	 * Keyed by C element alone, not by project, which is why cleanInfos clears it entirely.
	 */
	protected Map<ICElement, Function> element2function;
	
	/**
	 * Singleton
	 */
	private InfoProfiling(){
		element2function = new HashMap<ICElement, InfoProfiling.Function>();
		project2functions = new HashMap<IProject, List<InfoProfiling.Function>>();
	}
	
	/**
	 * Parsed list per project; a project whose report file is missing is never stored, so it is
	 * analysed again on each request.
	 */
	private Map<IProject, List<Function>> project2functions;
	
	/**
	 * Shared instance read by the navigator's content provider.
	 */
	public static InfoProfiling eInstance = new InfoProfiling();
	
	/**
	 * Each gprof name is cut at its first '(' and compared with the element name, and the first
	 * match in list order is cached: "foo(int)" and "foo(char)" both cut to "foo", so only the
	 * earlier one is ever returned. An element with no match is not cached, so every later call
	 * scans the list again and returns null.
	 */
	public Function getProfilingInfo(IProject project, ICElement cElement){
		if(!element2function.containsKey(cElement)) {
			if(!project2functions.containsKey(project)) {
				List<Function> functions = analyseProject(project);
				if(functions != null)
					project2functions.put(project, functions);
			}
			
			List<Function> functions = project2functions.get(project);
			if(functions != null) {
				for(Function fct : functions) {
					String name = fct.name;
					int index = name.indexOf('(');
					if(index >= 0)
						name = name.substring(0, index);
					
					if(name.equals(cElement.getElementName())) {
						element2function.put(cElement, fct);
						break;
					}
				}				
			}
		}
		
		return element2function.get(cElement);
	}

	public List<Function> getFlatProfilingInfo(IProject project) {
		if(!project2functions.containsKey(project)) {
			List<Function> functions = analyseProject(project);
			if(functions != null)
				project2functions.put(project, functions);
		}
		
		return project2functions.get(project);
	}
	
	/**
	 * Returns null only when the report file is missing; read failures are printed and whatever
	 * was parsed so far is returned, possibly an empty list.
	 */
	private List<Function> analyseProject(IProject project) {
		List<Function> functions = new ArrayList<InfoProfiling.Function>();
		IFile file = project.getFile("gmon/gprof.txt");

		if(!file.exists()) return null;

		try (BufferedReader in = new BufferedReader(new InputStreamReader(file.getContents()))) {

			String line = null;
			
			boolean callGraphStarted = false;
			boolean flatProfileStarted = false;

			// One buffer serves both sections; it is emptied when the flat profile ends and after
			// each call-graph block.
			List<String> sectionLines = new ArrayList<>();
			
			while ((line = in.readLine()) != null) {
				// The header line itself is not kept; rows after it gather until a form feed, and
				// createFlatProfile then replaces the functions list, which the later call-graph
				// blocks extend.
				if(!flatProfileStarted && line.startsWith(" time   seconds   seconds")) {
					flatProfileStarted = true;
				} else if(flatProfileStarted) {
					if(line.equals("\f")) {
						flatProfileStarted = false;
						functions = createFlatProfile(project, sectionLines);
						sectionLines.clear();
					} else {
						sectionLines.add(line);
					}
				}
				
				// Both section checks see every line; the continue keeps the graph header out of
				// the buffer.
				if(!callGraphStarted && line.startsWith("index % time")) {
					callGraphStarted = true;
					continue;
				} else if(callGraphStarted) {
					// A form feed ends the call graph and the whole read, so later sections are
					// ignored, and lines after the last dash separator are never handed to
					// createGraph.
					if(line.equals("\f"))	{
						callGraphStarted = false;
						break;
					} else if(line.equals("-----------------------------------------------")){
						createGraph(project, sectionLines, functions);
						sectionLines.clear();
					} else {
						sectionLines.add(line);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}

		return functions;
	}
	
	/**
	 * Example: "  33.33      0.01     0.01      100     0.10     0.10  foo" gives percent 33.33,
	 * cumulative 0.01, self 0.01, 100 calls, 0.10 for both per-call times and name "foo"; "  20.00
	 * 0.02     0.01        bar" fits only the partial form and gets -1 for calls and both per-call
	 * times. Lines matching neither, such as blanks or column headers, are skipped. Entries keep
	 * index -1, so graph entries later match them by name.
	 */
	private List<Function> createFlatProfile(IProject project, List<String> profile) {
		List<Function> functions = new ArrayList<InfoProfiling.Function>();
		
		for (String line : profile) {			
			Matcher matcher = fullFlatPattern.matcher(line);
			
			if(matcher.find()) {
				double percentTime = Double.valueOf(matcher.group(1));
				double cumulTime = Double.valueOf(matcher.group(2));
				double selfTime = Double.valueOf(matcher.group(3));
				int nbCalled = Integer.valueOf(matcher.group(4));
				double selfTimePerCall = Double.valueOf(matcher.group(5));
				double totalTimePerCall = Double.valueOf(matcher.group(6));
				String name = matcher.group(7);

				functions.add(new Function(project, name, percentTime, cumulTime, selfTime, nbCalled, selfTimePerCall, totalTimePerCall));
			} else {
				matcher = partialFlatPattern.matcher(line);
				if(matcher.find()) {
					double percentTime = Double.valueOf(matcher.group(1));
					double cumulTime = Double.valueOf(matcher.group(2));
					double selfTime = Double.valueOf(matcher.group(3));
					String name = matcher.group(4);

					functions.add(new Function(project, name, percentTime, cumulTime, selfTime, -1, -1, -1));
				}
			}
					
		}

		return functions;
	}

	/**
	 * Which part of a call-graph block is being read: lines above the primary line, the primary
	 * line, and lines below it.
	 */
	private enum GraphEnum {
		Callers, Function, SubRoutines;
	}
	
	private void createGraph(IProject project, List<String> graphLines, List<Function> functions){
		GraphEnum graph = GraphEnum.Callers;
		Function function = null;
		List<Caller> callers = new ArrayList<InfoProfiling.Caller>();
		List<SubRoutine> subRoutines = new ArrayList<InfoProfiling.SubRoutine>();

		for (String line : graphLines) {
			// The first line starting with '[' is the primary line, and every line after it is
			// read as a subroutine line, so a block has at most one primary line.
			if(graph == GraphEnum.Callers && line.startsWith("[")) {
				graph = GraphEnum.Function;
			} else if(graph == GraphEnum.Function) {
				graph = GraphEnum.SubRoutines;
			}

			switch (graph) {

			case Callers:
				Matcher matcher = callerPattern.matcher(line);

				if (matcher.find()) {
					double selfTime = Double.valueOf(matcher.group(1));
					double childrenTime = Double.valueOf(matcher.group(2));
					String called = matcher.group(3);
					
					// Only the count before '/' is kept, e.g. "2/5" gives 2; a count without '/'
					// makes substring throw.
					int nbCalled = Integer.valueOf(called.substring(0, called.indexOf('/')));
					
					String name = matcher.group(4);
					String strId = matcher.group(5);
					// Strips the brackets: "[12]" gives 12.
					int id = Integer.valueOf(strId.substring(1, strId.length() - 1));
					Function callerFct = new Function(project, name, id);
					
					// An existing equal entry, matched by index or by name when either index is
					// -1, is reused so edges point at the shared object; otherwise the new bare
					// entry is appended.
					if(functions.contains(callerFct)) {
						for(Function fct : functions)
							if(fct.equals(callerFct)) {						
								callerFct = fct;
								break;
							}
					} else functions.add(callerFct);
					
					Caller caller = new Caller(selfTime, childrenTime, nbCalled, callerFct);
					callers.add(caller);
				}
	
				break;
			case Function:
				matcher = functionPattern.matcher(line);
				if (matcher.find()) {
					int id = Integer.valueOf(matcher.group(1));
					double percentTime = Double.valueOf(matcher.group(2));
					double selfTime = Double.valueOf(matcher.group(3));
					double childrenTime = Double.valueOf(matcher.group(4));
					int nbCalled = Integer.valueOf(matcher.group(5));
					String name = matcher.group(6);
					
					// Example: "[1]    100.0    0.00    0.01       1         main [1]" gives index
					// 1, 100.0 percent, self 0.00, children 0.01, 1 call and name "main".
					function = new Function(project, name, id, percentTime, selfTime, childrenTime, nbCalled);
					
					if(functions.contains(function)) {
						for(Function fct : functions)
							if(fct.equals(function)) {
								function = fct;
								break;
							}
						// The reused entry, often a flat-profile one with index -1, takes the
						// graph index and values, so later caller and subroutine lines match it by
						// index.
						function.index = id;
						function.childrenTime = childrenTime;
						function.nbCalled = nbCalled;
						function.graphPercentOfFullTime = percentTime;
						function.graphSelfTime = selfTime;
					}	
				}
				
				break;
			case SubRoutines:
				matcher = subRoutinePattern.matcher(line);

				if (matcher.find()) {
					double selfTime = Double.valueOf(matcher.group(1));
					double childrenTime = Double.valueOf(matcher.group(2));
					String called = matcher.group(3);
					int nbCalled = Integer.valueOf(called.substring(0, called.indexOf('/')));
					String name = matcher.group(4);
					String strId = matcher.group(5);
					int id = Integer.valueOf(strId.substring(1, strId.length() - 1));
					Function routineFct = new Function(project, name, id);

					if(functions.contains(routineFct)) {
						for(Function fct : functions)
							if(fct.equals(routineFct)) {						
								routineFct = fct;
								break;
							}
					} else functions.add(routineFct);
					
					SubRoutine subRoutine = new SubRoutine(selfTime, childrenTime, nbCalled, routineFct);
					subRoutines.add(subRoutine);
				}
				break;
			}
		}
		
		// When no primary line matched, function stays null and the block's edge lists are
		// dropped, though entries appended for its callers and subroutines remain.
		if(function != null) {
			function.setCallers(callers);
			function.setSubRoutines(subRoutines);
			
			// A new primary entry can meet an equal one appended since the primary line, e.g. a
			// recursive function listed among its own subroutines with the same index; the data is
			// then merged into that appended entry instead of adding a duplicate.
			if(functions.contains(function)) {
				for(Function fct : functions)
					if(fct.equals(function)) {
						// When the primary line found function in the list, it is that entry, filled above.
						if(fct == function) break;
						fct.callers.addAll(function.callers);
						fct.subRoutines.addAll(function.subRoutines);
						fct.childrenTime = function.childrenTime;
						fct.nbCalled = function.nbCalled;
						fct.graphPercentOfFullTime = function.graphPercentOfFullTime;
						fct.graphSelfTime = function.graphSelfTime;
						break;
					}
			} else functions.add(function);
		}
		
	}
	
	
	/**
	 * Wrapper for Caller analyzed from profiler output. Helps to follow each caller nodes. 
	 */
	public class Caller {

		/**
		 * Function at the other end of the edge; its name is the tree label.
		 */
		private Function function;
		protected double selfTime;
		protected double childrenTime;
		protected int nbCalled;

		public Caller(double selfTime, double childrenTime, int nbCalled,
				Function function) {
			this.selfTime = selfTime;
			this.childrenTime = childrenTime;
			this.nbCalled = nbCalled;
			this.function = function;
		}

		@Override
		public String toString() {
			return this.function.name;
		}
	}

	/**
	 * Forces the next lookup for the project to re-read its file; every element mapping goes too,
	 * including other projects', since they are not kept per project.
	 */
	public void cleanInfos(IProject project) {
		if(project2functions.containsKey(project))
			project2functions.remove(project);
		element2function.clear();
	}
	
	/**
	 * Wrapper for SubRoutine analyzed from profiler output. Helps to follow each subroutine nodes. 
	 */
	public class SubRoutine {

		/**
		 * Called function for this edge; its name is the tree label.
		 */
		private Function function;
		protected double selfTime;
		protected double childrenTime;
		protected int nbCalled;

		public SubRoutine(double selfTime, double childrenTime, int nbCalled,
				Function function) {
			this.selfTime = selfTime;
			this.childrenTime = childrenTime;
			this.nbCalled = nbCalled;
			this.function = function;
		}

		@Override
		public String toString() {
			return this.function.name;
		}
	}
	
	/**
	 * Function from a profiling output with its callers and subroutines
	 */
	public class Function {

		private IProject project;
		/**
		 * -1 means no call-graph index is known yet; equals and hashCode both depend on it.
		 */
		private int index = -1;
		private String name;
		
		//Flat profile and call graph information
		protected double flatPercentOfFullTime;
		/**
		 * flat* values come from the flat profile and graph* values from the primary call-graph
		 * line, so one merged entry can hold both.
		 */
		protected double 	graphPercentOfFullTime;
		protected double cumulativeTime;
		protected double 	flatSelfTime;
		protected double 	graphSelfTime;
		protected double childrenTime;
		protected double selfTimePerCall;
		protected double totalTimePerCall;
		/**
		 * -1 for a partial flat row until a primary call-graph line sets it.
		 */
		protected int nbCalled;
		protected List<Caller> callers;
		protected List<SubRoutine> subRoutines;

		/**
		 * Bare entry for a function first met on a caller or subroutine line; its times stay 0
		 * until a primary line or merge fills them.
		 */
		public Function(IProject project, String name,int index){
			this.callers = new ArrayList<InfoProfiling.Caller>();
			this.subRoutines = new ArrayList<InfoProfiling.SubRoutine>();
			this.project = project;
			this.name = name;
			this.index = index;
		}
		
		/**
		 * Flat-profile entry; index stays -1, so it is matched by name.
		 */
		public Function(IProject project, String name, double percentOfFullTime, double cumulativeTime, double selfTime, int nbCalled, double selfTimePerCall, double totalTimePerCall){
			this.callers = new ArrayList<InfoProfiling.Caller>();
			this.subRoutines = new ArrayList<InfoProfiling.SubRoutine>();
			this.project = project;
			this.name = name;
			this.flatPercentOfFullTime = percentOfFullTime;
			this.cumulativeTime = cumulativeTime;
			this.flatSelfTime = selfTime;
			this.nbCalled = nbCalled;
			this.selfTimePerCall = selfTimePerCall;
			this.totalTimePerCall = totalTimePerCall;
		}
		
		public Function(IProject project, String name, int index, double  percentOfFullTime, double  selfTime, double childrenTime, int nbCalled){
			this.callers = new ArrayList<InfoProfiling.Caller>();
			this.subRoutines = new ArrayList<InfoProfiling.SubRoutine>();
			this.project = project;
			this.name = name;
			this.index = index;
			this.graphPercentOfFullTime = percentOfFullTime;
			this.graphSelfTime = selfTime;
			this.childrenTime = childrenTime;
			this.nbCalled = nbCalled;
		}

		/**
		 * Entries with known indices match on index alone; if either index is -1 they match on
		 * exact name, so flat "foo" (-1) equals graph "foo" [3], but graph [3] and [4] differ even
		 * with the same name.
		 */
		@Override
		public boolean equals(Object o) {
			if(o instanceof Function && ((index!= -1 && ((Function) o).index != -1 && index == ((Function) o).index) ||
					((index == -1 || ((Function) o).index == -1) && name.equals(((Function) o).name))))
				return true;
			
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.index;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
		/**
		 * Appends rather than replaces, so edges from an earlier merge are kept.
		 */
		public void setCallers(List<Caller> callers) {
			this.callers.addAll(callers);
		}

		public void setSubRoutines(List<SubRoutine> subRoutines) {
			this.subRoutines.addAll(subRoutines);
		}
		
		/**
		 * @return the project
		 */
		public IProject getProject() {
			return project;
		}
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		
	}
}
