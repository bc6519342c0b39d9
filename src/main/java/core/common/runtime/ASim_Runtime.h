/*
 * ASim run-time: the clock, the data of the simulated component, the scenario verbs, the logs and
 * the report of a simulation. Shipped with the plug-in and copied into the ASim_Target folder of a
 * simulation project by the wrapper builder; the generated ASim_Rte.c (target builder) and
 * ASim_Wrapper.c (wrapper generation) fill the tables declared here.
 */
#ifndef ASIM_RUNTIME_H
#define ASIM_RUNTIME_H

/* Every data of the simulated component is kept as a double. */
typedef double ASim_DataType;

/* One data of the simulated component: name "port_dataElement", buffer, 1 for an input. */
typedef struct {
	const char *name;
	ASim_DataType *buffer;
	int isInput;
} ASim_Data;

/* One runnable of the simulated component; isInit runnables run once at the start of a serie. */
typedef struct {
	const char *name;
	void (*function)(void);
	int isInit;
} ASim_Runnable;

/* The kinds of scenario. */
#define ASIM_SCENARIO_C 0
#define ASIM_SCENARIO_ISN 1

/* One scenario of a serie: a C scenario has its function, an ISN scenario its file. */
typedef struct {
	int kind;
	const char *name;
	const char *path;
	void (*function)(void);
} ASim_Scenario;

/* One serie: its log file and its scenarios, run one after the other. */
typedef struct {
	const char *logPath;
	int scenarioCount;
	const ASim_Scenario *scenarios;
} ASim_Serie;

/* Filled by ASim_Rte.c (target builder). */
extern const ASim_Data ASim_DataTable[];
extern const int ASim_DataCount;
extern const ASim_Runnable ASim_Runnables[];
extern const int ASim_RunnableCount;

/* Filled by ASim_Wrapper.c (wrapper generation). */
extern const ASim_Serie ASim_Series[];
extern const int ASim_SerieCount;
extern const char *const ASim_ReportPath;
extern const char *const ASim_ProjectLocation;
extern const char *const ASim_InteractiveLogPath;
extern const char *const ASim_CoverageFiles[];
extern const int ASim_CoverageFileCount;
extern const int ASim_LogEnable;
extern const int ASim_Profiling;
extern const double ASim_Step;
/* set, runto, runduring, pause, check, terminate, printLog, printConsole, comment marker */
extern const char *const ASim_IsnKeywords[9];

/*
 * The scenario verbs, as the scenario API of a scenario project (ASim_ScenarioAPI.c) calls them;
 * a check names the scenario file and line that calls it.
 */
void ASimRT_Set(const char *data, double value);
void ASimRT_Check(const char *data, double value, const char *scenario, int line);
void ASimRT_RunTo(double time);
void ASimRT_RunDuring(double duration);
void ASimRT_Pause(double duration);
void ASimRT_Terminate(void);
void ASimRT_PrintLog(const char *text);
void ASimRT_PrintConsole(const char *text);

/* The simulated time, in seconds. */
double ASimRT_GetCurrentTime(void);

/* Runs the series (no argument) or the commands typed on the standard input (-interactive). */
int ASim_Main(int argc, char **argv);

#endif
