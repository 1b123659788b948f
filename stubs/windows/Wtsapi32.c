/*
 * Stand-in for Windows: libWtsapi32.so, terminal sessions from the `session` lines of the machine
 * description (md.h): <id>|<state>|<station>|<user>|<domain>|<client address>|<protocol type>.
 * State: a WTS_CONNECTSTATE_CLASS number or name (Active, Connected, ..., Disconnected, ...);
 * protocol type: 0/console, 1/ica, 2/rdp; an IPv4 client address is AF_INET, anything else AF_UNSPEC.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "standin.h"

struct sess_list { int want, n; char lines[64][512]; };

static int sess_fn(const char *rest, void *ctx)
{
	struct sess_list *l = ctx;
	if (l->n == 64 || (l->want >= 0 && atoi(rest) != l->want) || !strchr(rest, '|'))
		return 0;
	snprintf(l->lines[l->n++], 512, "%s", rest);
	return l->want >= 0;
}

static unsigned state_of(const char *s)
{
	static const char *names[] = { "Active", "Connected", "ConnectQuery", "Shadow", "Disconnected",
				       "Idle", "Listen", "Reset", "Down", "Init" };
	unsigned i;
	for (i = 0; i < 10; i++)
		if (!strcasecmp(s, names[i]))
			return i;
	return strtoul(s, NULL, 0);
}

/* WTS_SESSION_INFOW (24 bytes) array, the station names after it in the same block */
struct sess_info { unsigned SessionId; wchar_t *pWinStationName; unsigned State; };

int WTSEnumerateSessionsW(void *server, unsigned reserved, unsigned version, struct sess_info **out, unsigned *count)
{
	struct sess_list *l = calloc(1, sizeof *l);
	struct sess_info *info;
	wchar_t *names;
	char *f[7];
	int i;
	if (reserved != 0 || version != 1 || !out || !count) {
		free(l);
		SetLastError(ERROR_INVALID_PARAMETER);
		return 0;
	}
	l->want = -1;
	md_each("session", sess_fn, l);
	info = malloc(l->n * (sizeof *info + 512 * sizeof(wchar_t)) + 1);
	names = (wchar_t *) (info + l->n);
	for (i = 0; i < l->n; i++) {
		md_fields(l->lines[i], f, 7);
		info[i].SessionId = atoi(f[0]);
		info[i].State = state_of(f[1]);
		info[i].pWinStationName = names + 512 * i;
		md_widen(f[2], names + 512 * i, 512);
	}
	*out = info;
	*count = l->n;
	free(l);
	return 1;
}

/* WTSCLIENTW as JNA lays it out on Linux (wchar_t 4 bytes, ULONG 8) */
struct wtsclient {
	wchar_t ClientName[21], Domain[18], UserName[21], WorkDirectory[261], InitialProgram[261];
	unsigned char EncryptionLevel;
	unsigned long ClientAddressFamily;
	unsigned short ClientAddress[31], HRes, VRes, ColorDepth;
	wchar_t ClientDirectory[261];
	unsigned long ClientBuildNumber, ClientHardwareId;
	unsigned short ClientProductId, OutBufCountHost, OutBufCountClient, OutBufLength;
	wchar_t DeviceId[261];
};

static void *wide_result(const char *s, unsigned *bytes)
{
	*bytes = (strlen(s) + 1) * sizeof(wchar_t);
	return eg_wdup(s);
}

/* info classes 5 user name, 7 domain name, 16 client protocol type, 23 WTSCLIENT */
int WTSQuerySessionInformationW(void *server, unsigned id, int cls, void **out, unsigned *bytes)
{
	struct sess_list l = { (int) id, 0 };
	char *f[7];
	unsigned b[4];
	md_each("session", sess_fn, &l);
	if (!l.n) {
		SetLastError(ERROR_CTX_WINSTATION_NOT_FOUND);
		return 0;
	}
	if (md_fields(l.lines[0], f, 7) < 7 || !out || !bytes) {
		SetLastError(ERROR_INVALID_PARAMETER);
		return 0;
	}
	if (cls == 5) {
		*out = wide_result(f[3], bytes);
	} else if (cls == 7) {
		*out = wide_result(f[4], bytes);
	} else if (cls == 16) {
		unsigned short *p = calloc(1, 4);	/* USHORT; callers read an int */
		*p = !strcasecmp(f[6], "console") ? 0 : !strcasecmp(f[6], "ica") ? 1 : !strcasecmp(f[6], "rdp") ? 2 : atoi(f[6]);
		*out = p;
		*bytes = 2;
	} else if (cls == 23) {
		struct wtsclient *c = calloc(1, sizeof *c);
		md_widen(f[3], c->UserName, 21);
		md_widen(f[4], c->Domain, 18);
		if (sscanf(f[5], "%u.%u.%u.%u", &b[0], &b[1], &b[2], &b[3]) == 4) {
			c->ClientAddressFamily = 2;	/* AF_INET */
			c->ClientAddress[0] = b[0];
			c->ClientAddress[1] = b[1];
			c->ClientAddress[2] = b[2];
			c->ClientAddress[3] = b[3];
		}
		*out = c;
		*bytes = sizeof *c;
	} else {
		SetLastError(ERROR_INVALID_PARAMETER);
		return 0;
	}
	return 1;
}

void WTSFreeMemory(void *mem)
{
	free(mem);
}
