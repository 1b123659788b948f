/* Stand-in for Windows: <iphlpapi.h>, the IP Helper calls the project's C code makes
   (served by stubs/windows/iphlpapi.c as libiphlpapi.so). */
#ifndef EG_STANDIN_IPHLPAPI_H
#define EG_STANDIN_IPHLPAPI_H
#include <windows.h>

#define MIB_TCP_STATE_CLOSED 1
#define MIB_TCP_STATE_DELETE_TCB 12

typedef struct _MIB_TCPSTATS {
	DWORD dwRtoAlgorithm, dwRtoMin, dwRtoMax, dwMaxConn, dwActiveOpens, dwPassiveOpens, dwAttemptFails,
		dwEstabResets, dwCurrEstab, dwInSegs, dwOutSegs, dwRetransSegs, dwInErrs, dwOutErrs, dwNumConns;
} MIB_TCPSTATS, *PMIB_TCPSTATS;

/* addresses and ports in network byte order */
typedef struct _MIB_TCPROW {
	DWORD dwState, dwLocalAddr, dwLocalPort, dwRemoteAddr, dwRemotePort;
} MIB_TCPROW, *PMIB_TCPROW;

typedef struct _MIB_TCPTABLE {
	DWORD dwNumEntries;
	MIB_TCPROW table[1];
} MIB_TCPTABLE, *PMIB_TCPTABLE;

ULONG WINAPI GetTcpStatisticsEx(PMIB_TCPSTATS Statistics, ULONG Family);
ULONG WINAPI GetTcpTable(PMIB_TCPTABLE TcpTable, PULONG SizePointer, BOOL Order);
#endif
