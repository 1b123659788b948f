/* Stand-in for Windows: <pdh.h>, the Performance Data Helper calls the project's C code and JNA make
   (served by stubs/windows/Pdh.c as libPdh.so). Layouts as JNA computes them on Linux. */
#ifndef EG_STANDIN_PDH_H
#define EG_STANDIN_PDH_H
#include <windows.h>

typedef LONG PDH_STATUS;
typedef HANDLE PDH_HQUERY, PDH_HCOUNTER, HQUERY, HCOUNTER;

#define PDH_CSTATUS_VALID_DATA    ((DWORD) 0x00000000L)
#define PDH_CSTATUS_NEW_DATA      ((DWORD) 0x00000001L)
#define PDH_CSTATUS_NO_INSTANCE   ((DWORD) 0x800007D1L)
#define PDH_MORE_DATA             ((PDH_STATUS) 0x800007D2L)
#define PDH_NO_DATA               ((PDH_STATUS) 0x800007D5L)
#define PDH_CSTATUS_NO_OBJECT     ((PDH_STATUS) 0xC0000BB8L)
#define PDH_CSTATUS_NO_COUNTER    ((PDH_STATUS) 0xC0000BB9L)
#define PDH_CSTATUS_INVALID_DATA  ((PDH_STATUS) 0xC0000BBAL)
#define PDH_INVALID_HANDLE        ((PDH_STATUS) 0xC0000BBCL)
#define PDH_INVALID_ARGUMENT      ((PDH_STATUS) 0xC0000BBDL)
#define PDH_CSTATUS_BAD_COUNTERNAME ((PDH_STATUS) 0xC0000BC0L)
#define PDH_INSUFFICIENT_BUFFER   ((PDH_STATUS) 0xC0000BC2L)
#define PDH_INVALID_DATA          ((PDH_STATUS) 0xC0000BC6L)
#define PDH_STRING_NOT_FOUND      ((PDH_STATUS) 0xC0000BD4L)

#define PDH_FMT_LONG     0x00000100
#define PDH_FMT_DOUBLE   0x00000200
#define PDH_FMT_LARGE    0x00000400
#define PDH_FMT_NOCAP100 0x00008000
#define PERF_DETAIL_WIZARD 400

typedef struct _PDH_FMT_COUNTERVALUE {
	DWORD CStatus;
	union {
		LONG longValue;
		double doubleValue;
		LONGLONG largeValue;
		LPCSTR AnsiStringValue;
		LPCWSTR WideStringValue;
	};
} PDH_FMT_COUNTERVALUE, *PPDH_FMT_COUNTERVALUE;

PDH_STATUS WINAPI PdhOpenQueryA(LPCSTR szDataSource, DWORD_PTR dwUserData, PDH_HQUERY *phQuery);
PDH_STATUS WINAPI PdhOpenQueryW(LPCWSTR szDataSource, DWORD_PTR dwUserData, PDH_HQUERY *phQuery);
PDH_STATUS WINAPI PdhAddCounterA(PDH_HQUERY hQuery, LPCSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter);
PDH_STATUS WINAPI PdhAddCounterW(PDH_HQUERY hQuery, LPCWSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter);
PDH_STATUS WINAPI PdhAddEnglishCounterA(PDH_HQUERY hQuery, LPCSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter);
PDH_STATUS WINAPI PdhAddEnglishCounterW(PDH_HQUERY hQuery, LPCWSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter);
PDH_STATUS WINAPI PdhCollectQueryData(PDH_HQUERY hQuery);
PDH_STATUS WINAPI PdhGetFormattedCounterValue(PDH_HCOUNTER hCounter, DWORD dwFormat, LPDWORD lpdwType, PPDH_FMT_COUNTERVALUE pValue);
PDH_STATUS WINAPI PdhRemoveCounter(PDH_HCOUNTER hCounter);
PDH_STATUS WINAPI PdhCloseQuery(PDH_HQUERY hQuery);
PDH_STATUS WINAPI PdhEnumObjectItemsA(LPCSTR szDataSource, LPCSTR szMachineName, LPCSTR szObjectName,
	LPSTR mszCounterList, LPDWORD pcchCounterListLength, LPSTR mszInstanceList, LPDWORD pcchInstanceListLength,
	DWORD dwDetailLevel, DWORD dwFlags);
PDH_STATUS WINAPI PdhLookupPerfIndexByNameA(LPCSTR szMachineName, LPCSTR szNameBuffer, LPDWORD pdwIndex);
PDH_STATUS WINAPI PdhLookupPerfNameByIndexA(LPCSTR szMachineName, DWORD dwNameIndex, LPSTR szNameBuffer, LPDWORD pcchNameBufferSize);
#endif
