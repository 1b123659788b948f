/* Stand-in for Windows: iphlpapi.dll (IP Helper) as libiphlpapi.so. TCP statistics come from the `tcpstats` lines
   and the IPv4 TCP table from the `tcprow` lines of the machine description (md.h), rows in file order. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stddef.h>
#include <arpa/inet.h>
#include <iphlpapi.h>
#include "md.h"

struct stats { ULONG family; PMIB_TCPSTATS s; int found; };

static int stats_fn(const char *rest, void *ctx)
{
	struct stats *st = ctx;
	char buf[MD_MAXLINE], *f[5];
	snprintf(buf, sizeof buf, "%s", rest);
	if (md_fields(buf, f, 5) < 5 || strtoul(f[0], NULL, 10) != st->family)
		return 0;
	memset(st->s, 0, sizeof *st->s);
	st->s->dwActiveOpens = strtoul(f[1], NULL, 10);
	st->s->dwPassiveOpens = strtoul(f[2], NULL, 10);
	st->s->dwCurrEstab = strtoul(f[3], NULL, 10);
	st->s->dwEstabResets = strtoul(f[4], NULL, 10);
	return st->found = 1;
}

ULONG WINAPI GetTcpStatisticsEx(PMIB_TCPSTATS Statistics, ULONG Family)
{
	struct stats st = { Family, Statistics, 0 };
	if (!Statistics || (Family != 2 && Family != 23))
		return ERROR_INVALID_PARAMETER;
	md_each("tcpstats", stats_fn, &st);
	return st.found ? NO_ERROR : ERROR_NOT_SUPPORTED;
}

/* "a.b.c.d:port" to network byte order */
static int endpoint(const char *s, DWORD *addr, DWORD *port)
{
	char host[64];
	const char *colon = strrchr(s, ':');
	struct in_addr in;
	if (!colon || colon - s >= (int) sizeof host)
		return 0;
	snprintf(host, sizeof host, "%.*s", (int) (colon - s), s);
	if (inet_pton(AF_INET, host, &in) != 1)
		return 0;
	*addr = in.s_addr;
	*port = htons((unsigned short) atoi(colon + 1));
	return 1;
}

struct rows { PMIB_TCPTABLE table; ULONG room, n; };

static int rows_fn(const char *rest, void *ctx)
{
	struct rows *r = ctx;
	char buf[MD_MAXLINE], *f[3];
	MIB_TCPROW row;
	snprintf(buf, sizeof buf, "%s", rest);
	if (md_fields(buf, f, 3) < 3 || !endpoint(f[0], &row.dwLocalAddr, &row.dwLocalPort)
			|| !endpoint(f[1], &row.dwRemoteAddr, &row.dwRemotePort))
		return 0;
	row.dwState = strtoul(f[2], NULL, 10);
	if (r->n < r->room)
		r->table->table[r->n] = row;
	r->n++;
	return 0;
}

ULONG WINAPI GetTcpTable(PMIB_TCPTABLE TcpTable, PULONG SizePointer, BOOL Order)
{
	struct rows r = { TcpTable, 0, 0 };
	ULONG need;
	if (!SizePointer)
		return ERROR_INVALID_PARAMETER;
	if (TcpTable && *SizePointer >= offsetof(MIB_TCPTABLE, table))
		r.room = (*SizePointer - offsetof(MIB_TCPTABLE, table)) / sizeof(MIB_TCPROW);
	md_each("tcprow", rows_fn, &r);
	need = offsetof(MIB_TCPTABLE, table) + r.n * sizeof(MIB_TCPROW);
	if (!TcpTable || *SizePointer < need) {
		*SizePointer = need;
		return ERROR_INSUFFICIENT_BUFFER;
	}
	TcpTable->dwNumEntries = r.n;
	return NO_ERROR;
}
