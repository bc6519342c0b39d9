/*
 * ASim run-time: runs the series of scenarios of a simulation against the simulated component and
 * writes the logs and the report that the ElnoNex view reads.
 *
 * Simulated time advances by steps of ASim_Step seconds; at each step every runnable of the
 * component runs, except the init runnables, which run once when a serie starts. A serie starts
 * from time 0 with every data at 0.
 *
 * Log lines:
 *   <time> Check <data> - Controlled value: <value> <op> Required value: <value> - <STATE> - Scenario:<path>|<line>
 *   #WARNING: <time> <text>
 *   Simulation is finished
 * Report lines: <project>, <scenarioC>, <scenarioISN>, <log>, <elapsedTime>, <coverageFile>.
 */
#include "ASim_Runtime.h"

#include <ctype.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define ASIM_LINE_LENGTH 4096

static long ticks = 0;
static FILE *logFile = NULL;
static FILE *reportFile = NULL;
static jmp_buf terminateJump;
static int inScenario = 0;
static const char *currentScenario = "";

static double absolute(double value)
{
	return value < 0.0 ? -value : value;
}

/* Writes a value without exponent and without useless zeros: 12, 12.5, -0.25. */
static void formatValue(double value, char *buffer, size_t size)
{
	if (value == 0.0) {
		snprintf(buffer, size, "0");
	} else if (absolute(value) < 1e15 && value == (double) (long long) value) {
		snprintf(buffer, size, "%.0f", value);
	} else {
		size_t length;
		snprintf(buffer, size, "%.6f", value);
		length = strlen(buffer);
		while (length > 0 && buffer[length - 1] == '0') {
			buffer[--length] = '\0';
		}
		if (length > 0 && buffer[length - 1] == '.') {
			buffer[--length] = '\0';
		}
	}
}

static void vprintLog(const char *format, va_list arguments)
{
	if (logFile != NULL) {
		vfprintf(logFile, format, arguments);
		fflush(logFile);
	}
}

static void printLog(const char *format, ...)
{
	va_list arguments;
	va_start(arguments, format);
	vprintLog(format, arguments);
	va_end(arguments);
}

static void printReport(const char *tag, const char *value)
{
	fprintf(reportFile, "<%s>%s\n", tag, value);
	fflush(reportFile);
}

static const ASim_Data *findData(const char *name)
{
	int i;
	for (i = 0; i < ASim_DataCount; i++) {
		if (strcmp(ASim_DataTable[i].name, name) == 0) {
			return &ASim_DataTable[i];
		}
	}
	return NULL;
}

/* Writes a check line of state ERROR with a plain comment. */
static void logError(const char *text, const char *file, int line)
{
	printLog("%.3f Check %s - ERROR - Scenario:%s|%d\n", ASimRT_GetCurrentTime(), text, file, line);
	printf("ERROR at %s line %d: %s\n", file, line, text);
	fflush(stdout);
}

static void step(void)
{
	int i;
	ticks++;
	for (i = 0; i < ASim_RunnableCount; i++) {
		if (!ASim_Runnables[i].isInit && ASim_Runnables[i].function != NULL) {
			ASim_Runnables[i].function();
		}
	}
}

double ASimRT_GetCurrentTime(void)
{
	return ticks * ASim_Step;
}

static void warning(const char *text)
{
	printLog("#WARNING: %.3f %s\n", ASimRT_GetCurrentTime(), text);
	printf("WARNING: %.3f %s\n", ASimRT_GetCurrentTime(), text);
	fflush(stdout);
}

static void setValue(const char *data, double value, const char *file, int line)
{
	const ASim_Data *found = findData(data);
	char text[ASIM_LINE_LENGTH];
	if (found == NULL) {
		snprintf(text, sizeof(text), "Unknown data name %.200s", data);
		logError(text, file, line);
		return;
	}
	*found->buffer = value;
}

static void checkValue(const char *data, double value, const char *file, int line)
{
	const ASim_Data *found = findData(data);
	char controlled[64];
	char required[64];
	char text[ASIM_LINE_LENGTH];
	int ok;
	if (found == NULL) {
		snprintf(text, sizeof(text), "Unknown data name %.200s", data);
		logError(text, file, line);
		return;
	}
	ok = absolute(*found->buffer - value) <= 1e-9 * (absolute(value) > 1.0 ? absolute(value) : 1.0);
	formatValue(*found->buffer, controlled, sizeof(controlled));
	formatValue(value, required, sizeof(required));
	printLog("%.3f Check %s - Controlled value: %s %s Required value: %s - %s - Scenario:%s|%d\n",
			ASimRT_GetCurrentTime(), data, controlled, ok ? "==" : "!=", required, ok ? "OK" : "FAILURE", file, line);
	if (!ok) {
		printf("%.3f FAILURE %s: %s != %s (%s line %d)\n", ASimRT_GetCurrentTime(), data, controlled, required, file, line);
		fflush(stdout);
	}
}

static void runTo(double time, const char *file, int line)
{
	long target = (long) (time / ASim_Step + 0.5);
	char text[ASIM_LINE_LENGTH];
	if (target < ticks) {
		if (line > 0) {
			snprintf(text, sizeof(text), "runto %.3f in %.1000s line %d: time already reached", time, file, line);
		} else {
			snprintf(text, sizeof(text), "runto %.3f in %.1000s: time already reached", time, file);
		}
		warning(text);
	}
	while (ticks < target) {
		step();
	}
}

void ASimRT_Set(const char *data, double value)
{
	setValue(data, value, currentScenario, 0);
}

void ASimRT_Check(const char *data, double value, const char *scenario, int line)
{
	checkValue(data, value, scenario, line);
}

void ASimRT_RunTo(double time)
{
	runTo(time, currentScenario, 0);
}

void ASimRT_RunDuring(double duration)
{
	runTo(ASimRT_GetCurrentTime() + duration, currentScenario, 0);
}

void ASimRT_Pause(double duration)
{
	struct timespec pause;
	if (duration <= 0.0) {
		return;
	}
	pause.tv_sec = (time_t) duration;
	pause.tv_nsec = (long) ((duration - (double) pause.tv_sec) * 1e9);
	nanosleep(&pause, NULL);
}

void ASimRT_PrintLog(const char *text)
{
	printLog("%s\n", text);
}

void ASimRT_PrintConsole(const char *text)
{
	printf("%s\n", text);
	fflush(stdout);
}

void ASimRT_Terminate(void)
{
	if (inScenario) {
		longjmp(terminateJump, 1);
	}
}

/* Reads a time or a value; returns 0 when the token is not a number. */
static int readNumber(const char *token, double *value)
{
	char *end;
	if (token == NULL) {
		return 0;
	}
	*value = strtod(token, &end);
	return end != token && *end == '\0';
}

/*
 * Runs the ISN commands read from a file, one per line, up to terminate or the end of the file.
 * Returns 1 when the interactive user asked to quit with terminate, else 0.
 */
static int runIsn(FILE *input, const char *path, int interactive)
{
	char buffer[ASIM_LINE_LENGTH];
	char text[ASIM_LINE_LENGTH];
	int line = 0;
	if (interactive) {
		printf("ASim> ");
		fflush(stdout);
	}
	while (fgets(buffer, sizeof(buffer), input) != NULL) {
		char *command;
		char *rest;
		char *first;
		char *second;
		double value;
		size_t length = strlen(buffer);
		line++;
		while (length > 0 && (buffer[length - 1] == '\n' || buffer[length - 1] == '\r')) {
			buffer[--length] = '\0';
		}
		command = buffer;
		while (isspace((unsigned char) *command)) {
			command++;
		}
		if (*command == '\0' || strncmp(command, ASim_IsnKeywords[8], strlen(ASim_IsnKeywords[8])) == 0) {
			if (interactive) {
				printf("ASim> ");
				fflush(stdout);
			}
			continue;
		}
		rest = command;
		while (*rest != '\0' && !isspace((unsigned char) *rest)) {
			rest++;
		}
		if (*rest != '\0') {
			*rest++ = '\0';
			while (isspace((unsigned char) *rest)) {
				rest++;
			}
		}
		if (strcmp(command, ASim_IsnKeywords[6]) == 0) {
			ASimRT_PrintLog(rest);
		} else if (strcmp(command, ASim_IsnKeywords[7]) == 0) {
			ASimRT_PrintConsole(rest);
		} else if (strcmp(command, ASim_IsnKeywords[5]) == 0) {
			return interactive;
		} else {
			first = strtok(rest, " \t");
			second = strtok(NULL, " \t");
			if (strcmp(command, ASim_IsnKeywords[0]) == 0 || strcmp(command, ASim_IsnKeywords[4]) == 0) {
				if (first == NULL) {
					logError("Data name is missing", path, line);
				} else if (!readNumber(second, &value)) {
					snprintf(text, sizeof(text), "Wrong value for %.200s", first);
					logError(text, path, line);
				} else if (strcmp(command, ASim_IsnKeywords[0]) == 0) {
					setValue(first, value, path, line);
				} else {
					checkValue(first, value, path, line);
				}
			} else if (strcmp(command, ASim_IsnKeywords[1]) == 0 || strcmp(command, ASim_IsnKeywords[2]) == 0
					|| strcmp(command, ASim_IsnKeywords[3]) == 0) {
				if (!readNumber(first, &value) || value < 0.0) {
					snprintf(text, sizeof(text), "Wrong time value for %.200s", command);
					logError(text, path, line);
				} else if (strcmp(command, ASim_IsnKeywords[1]) == 0) {
					runTo(value, path, line);
				} else if (strcmp(command, ASim_IsnKeywords[2]) == 0) {
					runTo(ASimRT_GetCurrentTime() + value, path, line);
				} else {
					ASimRT_Pause(value);
				}
			} else {
				snprintf(text, sizeof(text), "Unknown command %.200s", command);
				logError(text, path, line);
			}
		}
		if (interactive) {
			printf("%.3f ASim> ", ASimRT_GetCurrentTime());
			fflush(stdout);
		}
	}
	return 0;
}

static double wallClock(void)
{
	struct timeval now;
	gettimeofday(&now, NULL);
	return now.tv_sec + now.tv_usec / 1e6;
}

/*
 * Runs one serie (or the interactive commands when serie is NULL) into its log.
 * Returns 0 when the serie went through.
 */
static int runSerie(const ASim_Serie *serie, int number, const char *logPath)
{
	int i;
	int status = 0;
	double start = wallClock();
	char elapsed[64];

	ticks = 0;
	for (i = 0; i < ASim_DataCount; i++) {
		*ASim_DataTable[i].buffer = 0.0;
	}
	if (ASim_LogEnable) {
		logFile = fopen(logPath, "w");
		if (logFile == NULL) {
			fprintf(stderr, "Cannot write the log file %s\n", logPath);
			return 1;
		}
		printReport("log", logPath);
	}
	printLog("ASim simulation - serie %d\n", number);
	printf("Serie %d\n", number);
	fflush(stdout);
	for (i = 0; i < ASim_RunnableCount; i++) {
		if (ASim_Runnables[i].isInit && ASim_Runnables[i].function != NULL) {
			ASim_Runnables[i].function();
		}
	}
	if (serie == NULL) {
		currentScenario = "stdin";
		runIsn(stdin, "stdin", 1);
	} else {
		for (i = 0; i < serie->scenarioCount; i++) {
			const ASim_Scenario *scenario = &serie->scenarios[i];
			currentScenario = scenario->path;
			printLog("Scenario %s\n", scenario->path);
			printf("Scenario %s\n", scenario->path);
			fflush(stdout);
			if (scenario->kind == ASIM_SCENARIO_C) {
				inScenario = 1;
				if (setjmp(terminateJump) == 0) {
					scenario->function();
				}
				inScenario = 0;
			} else {
				FILE *input = fopen(scenario->path, "r");
				if (input == NULL) {
					logError("Cannot open the scenario file", scenario->path, 0);
					status = 1;
				} else {
					runIsn(input, scenario->path, 0);
					fclose(input);
				}
			}
		}
	}
	printLog("Simulation is finished\n");
	if (logFile != NULL) {
		fclose(logFile);
		logFile = NULL;
	}
	snprintf(elapsed, sizeof(elapsed), "%.3f", wallClock() - start);
	printReport("elapsedTime", elapsed);
	return status;
}

int ASim_Main(int argc, char **argv)
{
	int i;
	int j;
	int status = 0;
	int interactive = argc > 1 && strcmp(argv[1], "-interactive") == 0;

	reportFile = fopen(ASim_ReportPath, "w");
	if (reportFile == NULL) {
		fprintf(stderr, "Cannot write the report file %s\n", ASim_ReportPath);
		return 2;
	}
	printReport("project", ASim_ProjectLocation);
	if (interactive) {
		status = runSerie(NULL, 1, ASim_InteractiveLogPath);
	} else {
		for (i = 0; i < ASim_SerieCount; i++) {
			for (j = 0; j < ASim_Series[i].scenarioCount; j++) {
				printReport(ASim_Series[i].scenarios[j].kind == ASIM_SCENARIO_C ? "scenarioC" : "scenarioISN",
						ASim_Series[i].scenarios[j].path);
			}
		}
		for (i = 0; i < ASim_SerieCount; i++) {
			status |= runSerie(&ASim_Series[i], i + 1, ASim_Series[i].logPath);
		}
	}
	for (i = 0; i < ASim_CoverageFileCount; i++) {
		printReport("coverageFile", ASim_CoverageFiles[i]);
	}
	fclose(reportFile);
	printf("Simulation is finished\n");
	fflush(stdout);
	if (ASim_Profiling) {
		/* gprof reads the options file gmon/gmons.txt; gmon.out is written at exit into the current folder. */
		FILE *gmons;
		mkdir("gmon", 0777);
		gmons = fopen("gmon/gmons.txt", "w");
		if (gmons != NULL) {
			fprintf(gmons, "gmon/gmon.out\n");
			fclose(gmons);
		}
		if (chdir("gmon") != 0) {
			fprintf(stderr, "Cannot enter the folder gmon\n");
		}
	}
	return status;
}
