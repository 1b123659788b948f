/* EnumPdhInstances.exe "<Object>": prints the instances of a performance object one a line, or an
   "eG_Error:<message>" line when they cannot be had. Link with pdh. */
#include <windows.h>
#include <pdh.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int main(int argc, char **argv)
{
	DWORD counterLength = 0, instanceLength = 0;
	LPSTR counters = NULL, instances = NULL, p;
	PDH_STATUS status;
	char object[1024];
	DWORD index, size = sizeof object;
	if (argc != 2) {
		printf("eG_Error:Usage: EnumPdhInstances.exe \"<Object>\"\n");
		return 1;
	}
	/* the machine's name for the English object name; the name as given when it has none */
	if (PdhLookupPerfIndexByNameA(NULL, argv[1], &index) != ERROR_SUCCESS
			|| PdhLookupPerfNameByIndexA(NULL, index, object, &size) != ERROR_SUCCESS)
		snprintf(object, sizeof object, "%s", argv[1]);
	status = PdhEnumObjectItemsA(NULL, NULL, object, NULL, &counterLength, NULL, &instanceLength, PERF_DETAIL_WIZARD, 0);
	if (status == PDH_MORE_DATA) {
		counters = malloc(counterLength + 1);
		instances = malloc(instanceLength + 1);
		status = PdhEnumObjectItemsA(NULL, NULL, object, counters, &counterLength, instances, &instanceLength,
			PERF_DETAIL_WIZARD, 0);
	}
	if (status != ERROR_SUCCESS) {
		printf("eG_Error:PdhEnumObjectItems(%s) failed with 0x%08X\n", object, (unsigned) status);
		return 1;
	}
	for (p = instances; p && instanceLength && *p; p += strlen(p) + 1)
		printf("%s\n", p);
	free(counters);
	free(instances);
	return 0;
}
