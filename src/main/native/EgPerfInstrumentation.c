/* The native methods of EgPerfInstrumentation: performance counters through PDH, TCP statistics and
   connections through the IP Helper. Link with pdh and iphlpapi. */
#include <windows.h>
#include <pdh.h>
#include <iphlpapi.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define NO_VALUE -5
#define NAME_SIZE 1024

static const char *tcpStates[] = { "UNKNOWN", "CLOSED", "LISTEN", "SYN_SENT", "SYN_RCVD", "ESTABLISHED", "FIN_WAIT1",
	"FIN_WAIT2", "CLOSE_WAIT", "CLOSING", "LAST_ACK", "TIME_WAIT", "DELETE_TCB" };

static void copyString(JNIEnv *env, jstring s, char *out, size_t size)
{
	const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(out, size, "%s", chars ? chars : "");
	if (chars)
		(*env)->ReleaseStringUTFChars(env, s, chars);
}

static void copyElement(JNIEnv *env, jobjectArray a, jsize i, char *out, size_t size)
{
	jstring s = (*env)->GetObjectArrayElement(env, a, i);
	copyString(env, s, out, size);
	(*env)->DeleteLocalRef(env, s);
}

/* the machine's name for an English object or counter name; the English name when it has none */
static void localize(const char *english, char *out)
{
	DWORD index, size = NAME_SIZE;
	if (PdhLookupPerfIndexByNameA(NULL, english, &index) != ERROR_SUCCESS
			|| PdhLookupPerfNameByIndexA(NULL, index, out, &size) != ERROR_SUCCESS)
		snprintf(out, NAME_SIZE, "%s", english);
}

/* "\Object\Counter" for each counter, or "\Object(instance)\Counter" for each instance and counter, in local names */
static jobjectArray localizedPaths(JNIEnv *env, jstring object, jobjectArray counters, jobjectArray instances)
{
	jsize nc = (*env)->GetArrayLength(env, counters), ni = instances ? (*env)->GetArrayLength(env, instances) : 1, i, j;
	jobjectArray paths = (*env)->NewObjectArray(env, nc * ni, (*env)->FindClass(env, "java/lang/String"), NULL);
	char (*names)[NAME_SIZE] = malloc((nc + 1) * sizeof *names), obj[NAME_SIZE], inst[NAME_SIZE], path[3 * NAME_SIZE + 8];
	copyString(env, object, path, NAME_SIZE);
	localize(path, obj);
	for (j = 0; j < nc; j++) {
		copyElement(env, counters, j, path, NAME_SIZE);
		localize(path, names[j]);
	}
	for (i = 0; paths && i < ni; i++) {
		if (instances)
			copyElement(env, instances, i, inst, NAME_SIZE);
		for (j = 0; j < nc; j++) {
			jstring s;
			if (instances)
				snprintf(path, sizeof path, "\\%s(%s)\\%s", obj, inst, names[j]);
			else
				snprintf(path, sizeof path, "\\%s\\%s", obj, names[j]);
			s = (*env)->NewStringUTF(env, path);
			(*env)->SetObjectArrayElement(env, paths, i * nc + j, s);
			(*env)->DeleteLocalRef(env, s);
		}
	}
	free(names);
	return paths;
}

JNIEXPORT jlong JNICALL Java_EgPerfInstrumentation_getQueryHandle(JNIEnv *env, jclass cls)
{
	PDH_HQUERY query;
	if (PdhOpenQueryA(NULL, 0, &query) != ERROR_SUCCESS)
		return -1;
	return (jlong) (DWORD_PTR) query;
}

/* a handle for each path, -1 for a path that cannot be added; NULL when none could */
JNIEXPORT jlongArray JNICALL Java_EgPerfInstrumentation_getCounterHandle(JNIEnv *env, jclass cls, jlong query,
	jobjectArray paths, jboolean isEnglish)
{
	jsize n = (*env)->GetArrayLength(env, paths), i, added = 0;
	jlong *handles = malloc((n + 1) * sizeof *handles);
	jlongArray result = NULL;
	char path[4 * NAME_SIZE];
	for (i = 0; i < n; i++) {
		PDH_HCOUNTER counter;
		PDH_STATUS status;
		copyElement(env, paths, i, path, sizeof path);
		if (isEnglish)
			status = PdhAddEnglishCounterA((PDH_HQUERY) (DWORD_PTR) query, path, 0, &counter);
		else
			status = PdhAddCounterA((PDH_HQUERY) (DWORD_PTR) query, path, 0, &counter);
		handles[i] = status == ERROR_SUCCESS ? (jlong) (DWORD_PTR) counter : -1;
		added += status == ERROR_SUCCESS;
	}
	if (added > 0 && (result = (*env)->NewLongArray(env, n)) != NULL)
		(*env)->SetLongArrayRegion(env, result, 0, n, handles);
	free(handles);
	return result;
}

/* collects twice, as rate counters need two samples, and formats each counter as a double; -5 where none can be had */
JNIEXPORT jdoubleArray JNICALL Java_EgPerfInstrumentation_getValuesForCounters(JNIEnv *env, jclass cls, jlong query,
	jlongArray handles)
{
	jsize n = (*env)->GetArrayLength(env, handles), i;
	jlong *h;
	jdouble *values;
	jdoubleArray result;
	if (PdhCollectQueryData((PDH_HQUERY) (DWORD_PTR) query) != ERROR_SUCCESS)
		return NULL;
	Sleep(500);
	if (PdhCollectQueryData((PDH_HQUERY) (DWORD_PTR) query) != ERROR_SUCCESS)
		return NULL;
	h = (*env)->GetLongArrayElements(env, handles, NULL);
	values = malloc((n + 1) * sizeof *values);
	for (i = 0; i < n; i++) {
		PDH_FMT_COUNTERVALUE value;
		values[i] = NO_VALUE;
		if (h[i] != -1 && PdhGetFormattedCounterValue((PDH_HCOUNTER) (DWORD_PTR) h[i], PDH_FMT_DOUBLE | PDH_FMT_NOCAP100,
				NULL, &value) == ERROR_SUCCESS
				&& (value.CStatus == PDH_CSTATUS_VALID_DATA || value.CStatus == PDH_CSTATUS_NEW_DATA))
			values[i] = value.doubleValue;
	}
	(*env)->ReleaseLongArrayElements(env, handles, h, JNI_ABORT);
	if ((result = (*env)->NewDoubleArray(env, n)) != NULL)
		(*env)->SetDoubleArrayRegion(env, result, 0, n, values);
	free(values);
	return result;
}

JNIEXPORT jobjectArray JNICALL Java_EgPerfInstrumentation_getLocalizedCounterPath__Ljava_lang_String_2_3Ljava_lang_String_2(
	JNIEnv *env, jclass cls, jstring object, jobjectArray counters)
{
	return localizedPaths(env, object, counters, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_EgPerfInstrumentation_getLocalizedCounterPath__Ljava_lang_String_2_3Ljava_lang_String_2_3Ljava_lang_String_2(
	JNIEnv *env, jclass cls, jstring object, jobjectArray counters, jobjectArray instances)
{
	return localizedPaths(env, object, counters, instances);
}

/* the English names (the 009 table PdhLookupPerfIndexByName reads) are installed when they name the Processor object */
JNIEXPORT jboolean JNICALL Java_EgPerfInstrumentation_Is009HasEnglishStrings(JNIEnv *env, jclass cls)
{
	DWORD index;
	return PdhLookupPerfIndexByNameA(NULL, "Processor", &index) == ERROR_SUCCESS;
}

JNIEXPORT void JNICALL Java_EgPerfInstrumentation_closeQueryHandle(JNIEnv *env, jclass cls, jlong query)
{
	PdhCloseQuery((PDH_HQUERY) (DWORD_PTR) query);
}

JNIEXPORT void JNICALL Java_EgPerfInstrumentation_closeCounterHandle(JNIEnv *env, jclass cls, jlongArray handles)
{
	jsize n = (*env)->GetArrayLength(env, handles), i;
	jlong *h = (*env)->GetLongArrayElements(env, handles, NULL);
	for (i = 0; i < n; i++)
		PdhRemoveCounter((PDH_HCOUNTER) (DWORD_PTR) h[i]);
	(*env)->ReleaseLongArrayElements(env, handles, h, JNI_ABORT);
}

/* active opens, passive opens, current connections, reset connections of family 2 (IPv4) or 23 (IPv6) */
JNIEXPORT jlongArray JNICALL Java_EgPerfInstrumentation_getNetStats(JNIEnv *env, jclass cls, jint family)
{
	MIB_TCPSTATS stats;
	jlong values[4];
	jlongArray result;
	if (GetTcpStatisticsEx(&stats, (ULONG) family) != NO_ERROR)
		return NULL;
	values[0] = stats.dwActiveOpens;
	values[1] = stats.dwPassiveOpens;
	values[2] = stats.dwCurrEstab;
	values[3] = stats.dwEstabResets;
	if ((result = (*env)->NewLongArray(env, 4)) != NULL)
		(*env)->SetLongArrayRegion(env, result, 0, 4, values);
	return result;
}

static void endpoint(DWORD addr, DWORD port, char *out, size_t size)
{
	unsigned char *a = (unsigned char *) &addr, *p = (unsigned char *) &port;
	snprintf(out, size, "%u.%u.%u.%u:%u", a[0], a[1], a[2], a[3], p[0] << 8 | p[1]);
}

/* "<local address>:<port> <remote address>:<port> <state>" for each IPv4 TCP connection */
JNIEXPORT jobjectArray JNICALL Java_EgPerfInstrumentation_getTCPRows(JNIEnv *env, jclass cls)
{
	ULONG size = 0, i;
	PMIB_TCPTABLE table = NULL;
	jobjectArray rows = NULL;
	while (GetTcpTable(table, &size, FALSE) == ERROR_INSUFFICIENT_BUFFER) {
		free(table);
		table = malloc(size);
	}
	if (table && (rows = (*env)->NewObjectArray(env, table->dwNumEntries, (*env)->FindClass(env, "java/lang/String"), NULL)))
		for (i = 0; i < table->dwNumEntries; i++) {
			MIB_TCPROW *r = &table->table[i];
			char local[32], remote[32], row[96];
			jstring s;
			endpoint(r->dwLocalAddr, r->dwLocalPort, local, sizeof local);
			endpoint(r->dwRemoteAddr, r->dwRemotePort, remote, sizeof remote);
			snprintf(row, sizeof row, "%s %s %s", local, remote, tcpStates[r->dwState <= MIB_TCP_STATE_DELETE_TCB ? r->dwState : 0]);
			s = (*env)->NewStringUTF(env, row);
			(*env)->SetObjectArrayElement(env, rows, i, s);
			(*env)->DeleteLocalRef(env, s);
		}
	free(table);
	return rows;
}
