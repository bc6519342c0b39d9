/* Test harness: loads the FMU library given as argument, sets the variable of value reference 0
 * to 5, runs one step and prints the variable of value reference 1. */
#include <dlfcn.h>
#include <stddef.h>
#include <stdio.h>

typedef void *(*Instantiate)(const char *, int, const char *, const char *, const void *, int, int);
typedef int (*Call)(void *);
typedef int (*Access)(void *, const unsigned int *, size_t, double *);
typedef int (*DoStep)(void *, double, double, int);

int main(int argc, char **argv)
{
	unsigned int input = 0;
	unsigned int output = 1;
	double value = 5;
	double result = 0;
	void *fmu;
	void *library = dlopen(argv[1], RTLD_NOW);
	if (library == NULL) {
		fprintf(stderr, "%s\n", dlerror());
		return 2;
	}
	fmu = ((Instantiate) dlsym(library, "fmi2Instantiate"))("test", 1, "", "", NULL, 0, 0);
	if (fmu == NULL) {
		return 3;
	}
	((Call) dlsym(library, "fmi2EnterInitializationMode"))(fmu);
	((Call) dlsym(library, "fmi2ExitInitializationMode"))(fmu);
	((Access) dlsym(library, "fmi2SetReal"))(fmu, &input, 1, &value);
	((DoStep) dlsym(library, "fmi2DoStep"))(fmu, 0, 0.01, 1);
	((Access) dlsym(library, "fmi2GetReal"))(fmu, &output, 1, &result);
	printf("%g\n", result);
	return 0;
}
