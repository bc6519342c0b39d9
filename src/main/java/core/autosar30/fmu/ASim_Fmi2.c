/*
 * ASim FMU: the FMI 2.0 co-simulation entry points of the simulated component. Shipped with the
 * plug-in; GenerateFMU compiles it with the C code of the component, the generated ASim_Rte.c
 * (data buffers and runnables of the component) and the generated ASim_FmuVariables.c (the names
 * of the FMU variables, by value reference) into the shared library of the FMU.
 *
 * Every variable is a Real kept in the data buffer of the same name ("port_dataElement").
 * Instantiating sets every data to 0, entering the initialization mode runs the init runnables
 * once, and each fmi2DoStep runs every other runnable once. The data of the component are global,
 * so the FMU has one instance at a time.
 */
#include "ASim_Runtime.h"

#include <stdlib.h>
#include <string.h>

/* The FMI 2.0 declarations this file uses. */
typedef void *fmi2Component;
typedef void *fmi2ComponentEnvironment;
typedef void *fmi2FMUstate;
typedef unsigned int fmi2ValueReference;
typedef double fmi2Real;
typedef int fmi2Integer;
typedef int fmi2Boolean;
typedef char fmi2Char;
typedef const fmi2Char *fmi2String;
typedef char fmi2Byte;

typedef enum { fmi2OK, fmi2Warning, fmi2Discard, fmi2Error, fmi2Fatal, fmi2Pending } fmi2Status;
typedef enum { fmi2ModelExchange, fmi2CoSimulation } fmi2Type;
typedef enum { fmi2DoStepStatus, fmi2PendingStatus, fmi2LastSuccessfulTime, fmi2Terminated } fmi2StatusKind;

typedef struct {
	void (*logger)(fmi2ComponentEnvironment, fmi2String, fmi2Status, fmi2String, fmi2String, ...);
	void *(*allocateMemory)(size_t, size_t);
	void (*freeMemory)(void *);
	void (*stepFinished)(fmi2ComponentEnvironment, fmi2Status);
	fmi2ComponentEnvironment componentEnvironment;
} fmi2CallbackFunctions;

/* Filled by ASim_FmuVariables.c (GenerateFMU): the variable names, by value reference. */
extern const char *const ASim_FmuVariables[];
extern const int ASim_FmuVariableCount;

/* The instance: the data buffer of each variable, by value reference. */
typedef struct {
	ASim_DataType **buffers;
} ASim_Fmu;

static void resetData(void)
{
	int i;
	for (i = 0; i < ASim_DataCount; i++) {
		*ASim_DataTable[i].buffer = 0.0;
	}
}

static void runRunnables(int init)
{
	int i;
	for (i = 0; i < ASim_RunnableCount; i++) {
		if (ASim_Runnables[i].isInit == init && ASim_Runnables[i].function != NULL) {
			ASim_Runnables[i].function();
		}
	}
}

const char *fmi2GetTypesPlatform(void)
{
	return "default";
}

const char *fmi2GetVersion(void)
{
	return "2.0";
}

fmi2Status fmi2SetDebugLogging(fmi2Component c, fmi2Boolean loggingOn, size_t nCategories, const fmi2String categories[])
{
	return fmi2OK;
}

/* Gives NULL when a variable is not a data of the component. */
fmi2Component fmi2Instantiate(fmi2String instanceName, fmi2Type fmuType, fmi2String fmuGUID, fmi2String fmuResourceLocation,
		const fmi2CallbackFunctions *functions, fmi2Boolean visible, fmi2Boolean loggingOn)
{
	ASim_Fmu *fmu = malloc(sizeof(ASim_Fmu));
	int i;
	int j;
	fmu->buffers = malloc(sizeof(ASim_DataType *) * (ASim_FmuVariableCount + 1));
	for (i = 0; i < ASim_FmuVariableCount; i++) {
		fmu->buffers[i] = NULL;
		for (j = 0; j < ASim_DataCount; j++) {
			if (strcmp(ASim_DataTable[j].name, ASim_FmuVariables[i]) == 0) {
				fmu->buffers[i] = ASim_DataTable[j].buffer;
			}
		}
		if (fmu->buffers[i] == NULL) {
			if (functions != NULL && functions->logger != NULL) {
				functions->logger(functions->componentEnvironment, instanceName, fmi2Error, "error",
						"%s is not a data of the component", ASim_FmuVariables[i]);
			}
			free(fmu->buffers);
			free(fmu);
			return NULL;
		}
	}
	resetData();
	return fmu;
}

void fmi2FreeInstance(fmi2Component c)
{
	ASim_Fmu *fmu = c;
	if (fmu != NULL) {
		free(fmu->buffers);
		free(fmu);
	}
}

fmi2Status fmi2SetupExperiment(fmi2Component c, fmi2Boolean toleranceDefined, fmi2Real tolerance, fmi2Real startTime,
		fmi2Boolean stopTimeDefined, fmi2Real stopTime)
{
	return fmi2OK;
}

fmi2Status fmi2EnterInitializationMode(fmi2Component c)
{
	runRunnables(1);
	return fmi2OK;
}

fmi2Status fmi2ExitInitializationMode(fmi2Component c)
{
	return fmi2OK;
}

fmi2Status fmi2Terminate(fmi2Component c)
{
	return fmi2OK;
}

fmi2Status fmi2Reset(fmi2Component c)
{
	resetData();
	return fmi2OK;
}

fmi2Status fmi2GetReal(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, fmi2Real value[])
{
	ASim_Fmu *fmu = c;
	size_t i;
	for (i = 0; i < nvr; i++) {
		value[i] = *fmu->buffers[vr[i]];
	}
	return fmi2OK;
}

fmi2Status fmi2SetReal(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2Real value[])
{
	ASim_Fmu *fmu = c;
	size_t i;
	for (i = 0; i < nvr; i++) {
		*fmu->buffers[vr[i]] = value[i];
	}
	return fmi2OK;
}

fmi2Status fmi2DoStep(fmi2Component c, fmi2Real currentCommunicationPoint, fmi2Real communicationStepSize,
		fmi2Boolean noSetFMUStatePriorToCurrentPoint)
{
	runRunnables(0);
	return fmi2OK;
}

/* The FMU has no Integer, Boolean or String variable and keeps no state apart from its data. */

fmi2Status fmi2GetInteger(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, fmi2Integer value[])
{
	return fmi2OK;
}

fmi2Status fmi2GetBoolean(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, fmi2Boolean value[])
{
	return fmi2OK;
}

fmi2Status fmi2GetString(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, fmi2String value[])
{
	return fmi2OK;
}

fmi2Status fmi2SetInteger(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2Integer value[])
{
	return fmi2OK;
}

fmi2Status fmi2SetBoolean(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2Boolean value[])
{
	return fmi2OK;
}

fmi2Status fmi2SetString(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2String value[])
{
	return fmi2OK;
}

fmi2Status fmi2GetFMUstate(fmi2Component c, fmi2FMUstate *FMUstate)
{
	return fmi2OK;
}

fmi2Status fmi2SetFMUstate(fmi2Component c, fmi2FMUstate FMUstate)
{
	return fmi2OK;
}

fmi2Status fmi2FreeFMUstate(fmi2Component c, fmi2FMUstate *FMUstate)
{
	return fmi2OK;
}

fmi2Status fmi2SerializedFMUstateSize(fmi2Component c, fmi2FMUstate FMUstate, size_t *size)
{
	return fmi2OK;
}

fmi2Status fmi2SerializeFMUstate(fmi2Component c, fmi2FMUstate FMUstate, fmi2Byte serializedState[], size_t size)
{
	return fmi2OK;
}

fmi2Status fmi2DeSerializeFMUstate(fmi2Component c, const fmi2Byte serializedState[], size_t size, fmi2FMUstate *FMUstate)
{
	return fmi2OK;
}

fmi2Status fmi2GetDirectionalDerivative(fmi2Component c, const fmi2ValueReference vUnknown_ref[], size_t nUnknown,
		const fmi2ValueReference vKnown_ref[], size_t nKnown, const fmi2Real dvKnown[], fmi2Real dvUnknown[])
{
	return fmi2OK;
}

fmi2Status fmi2SetRealInputDerivatives(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2Integer order[],
		const fmi2Real value[])
{
	return fmi2OK;
}

fmi2Status fmi2GetRealOutputDerivatives(fmi2Component c, const fmi2ValueReference vr[], size_t nvr, const fmi2Integer order[],
		fmi2Real value[])
{
	return fmi2OK;
}

fmi2Status fmi2CancelStep(fmi2Component c)
{
	return fmi2OK;
}

fmi2Status fmi2GetStatus(fmi2Component c, const fmi2StatusKind s, fmi2Status *value)
{
	return fmi2OK;
}

fmi2Status fmi2GetRealStatus(fmi2Component c, const fmi2StatusKind s, fmi2Real *value)
{
	return fmi2OK;
}

fmi2Status fmi2GetIntegerStatus(fmi2Component c, const fmi2StatusKind s, fmi2Integer *value)
{
	return fmi2OK;
}

fmi2Status fmi2GetBooleanStatus(fmi2Component c, const fmi2StatusKind s, fmi2Boolean *value)
{
	return fmi2OK;
}

fmi2Status fmi2GetStringStatus(fmi2Component c, const fmi2StatusKind s, fmi2String *value)
{
	return fmi2OK;
}
