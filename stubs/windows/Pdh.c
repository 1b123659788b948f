/* Stand-in for Windows: pdh.dll (Performance Data Helper) as libPdh.so.
   Counter values are the `counter` lines of the machine description (md.h), read again at each PdhCollectQueryData;
   an object's counters and instances are those its counter paths name, plus its `instance` lines. The name table of
   PdhLookupPerf* numbers the object and counter names of the counter lines in file order (2, 4, 6, ...); English
   names (PdhAddEnglishCounter, PdhLookupPerfIndexByName) are those of `perfname` lines, else the names themselves. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <pdh.h>
#include "md.h"

#define NAMELEN 1024

typedef struct counter { struct query *q; struct counter *next; DWORD status; double value; char path[NAMELEN]; } counter;
typedef struct query { counter *first; } query;
typedef struct names { DWORD n; char (*name)[NAMELEN]; } names;

/* "\Object(instance)\Counter" or "\Object\Counter" into its parts; 0 when malformed */
static int split_path(const char *path, char *obj, char *inst, char *ctr)
{
	const char *last = strrchr(path, '\\'), *open;
	if (path[0] != '\\' || last == path || !last[1])
		return 0;
	path++;
	snprintf(ctr, NAMELEN, "%s", last + 1);
	open = memchr(path, '(', last - path);
	*inst = 0;
	if (open && last[-1] == ')')
		snprintf(inst, NAMELEN, "%.*s", (int) (last - open - 2), open + 1);
	else
		open = last;
	snprintf(obj, NAMELEN, "%.*s", (int) (open - path), path);
	return 1;
}

/* splits the path of a counter line into its parts */
static int counter_line(const char *rest, char *obj, char *inst, char *ctr)
{
	char buf[MD_MAXLINE], *key, *value;
	snprintf(buf, sizeof buf, "%s", rest);
	return md_keyvalue(buf, &key, &value) && split_path(key, obj, inst, ctr);
}

static void add_name(names *t, const char *s)
{
	DWORD k;
	for (k = 0; k < t->n; k++)
		if (!strcasecmp(t->name[k], s))
			return;
	if (t->n % 64 == 0)
		t->name = realloc(t->name, (t->n + 64) * sizeof *t->name);
	snprintf(t->name[t->n++], NAMELEN, "%s", s);
}

/* ---- queries and counters ---- */

struct find { const char *obj, *ctr; int has_obj, has_ctr; };

static int find_fn(const char *rest, void *ctx)
{
	struct find *f = ctx;
	char o[NAMELEN], i[NAMELEN], c[NAMELEN];
	if (!counter_line(rest, o, i, c) || strcasecmp(o, f->obj))
		return 0;
	f->has_obj = 1;
	f->has_ctr = !strcasecmp(c, f->ctr);
	return f->has_ctr;
}

static PDH_STATUS add_counter(PDH_HQUERY hQuery, const char *path, PDH_HCOUNTER *phCounter)
{
	query *q = hQuery;
	counter *c;
	char o[NAMELEN], i[NAMELEN], ctr[NAMELEN];
	struct find f = { o, ctr, 0, 0 };
	if (!q)
		return PDH_INVALID_HANDLE;
	if (!phCounter)
		return PDH_INVALID_ARGUMENT;
	if (!path || !split_path(path, o, i, ctr))
		return PDH_CSTATUS_BAD_COUNTERNAME;
	md_each("counter", find_fn, &f);
	if (!f.has_ctr)
		return f.has_obj || md_value("instance", o, i, sizeof i) ? PDH_CSTATUS_NO_COUNTER : PDH_CSTATUS_NO_OBJECT;
	c = calloc(1, sizeof *c);
	c->q = q;
	c->status = (DWORD) PDH_CSTATUS_INVALID_DATA;	/* until collected */
	snprintf(c->path, sizeof c->path, "%s", path);
	c->next = q->first;
	q->first = c;
	*phCounter = c;
	return ERROR_SUCCESS;
}

struct tr { const char *english; char *out; };

static int tr_fn(const char *rest, void *ctx)
{
	struct tr *t = ctx;
	char buf[MD_MAXLINE], *key, *value;
	snprintf(buf, sizeof buf, "%s", rest);
	if (!md_keyvalue(buf, &key, &value) || strcasecmp(value, t->english))
		return 0;
	snprintf(t->out, NAMELEN, "%s", key);
	return 1;
}

/* the machine's name for an English name: the `perfname <name>=<English name>` line giving it, else itself */
static void localize(const char *english, char *out)
{
	struct tr t = { english, out };
	snprintf(out, NAMELEN, "%s", english);
	md_each("perfname", tr_fn, &t);
}

PDH_STATUS WINAPI PdhOpenQueryA(LPCSTR szDataSource, DWORD_PTR dwUserData, PDH_HQUERY *phQuery)
{
	if (!phQuery)
		return PDH_INVALID_ARGUMENT;
	*phQuery = calloc(1, sizeof(query));
	return ERROR_SUCCESS;
}

PDH_STATUS WINAPI PdhOpenQueryW(LPCWSTR szDataSource, DWORD_PTR dwUserData, PDH_HQUERY *phQuery)
{
	return PdhOpenQueryA(NULL, dwUserData, phQuery);
}

PDH_STATUS WINAPI PdhAddCounterA(PDH_HQUERY hQuery, LPCSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter)
{
	return add_counter(hQuery, szFullCounterPath, phCounter);
}

PDH_STATUS WINAPI PdhAddCounterW(PDH_HQUERY hQuery, LPCWSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter)
{
	char path[NAMELEN];
	md_narrow(szFullCounterPath, path, sizeof path);
	return add_counter(hQuery, szFullCounterPath ? path : NULL, phCounter);
}

PDH_STATUS WINAPI PdhAddEnglishCounterA(PDH_HQUERY hQuery, LPCSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter)
{
	char o[NAMELEN], i[NAMELEN], c[NAMELEN], lo[NAMELEN], lc[NAMELEN], path[3 * NAMELEN + 8];
	if (!szFullCounterPath || !split_path(szFullCounterPath, o, i, c))
		return add_counter(hQuery, NULL, phCounter);
	localize(o, lo);
	localize(c, lc);
	if (*i)
		snprintf(path, sizeof path, "\\%s(%s)\\%s", lo, i, lc);
	else
		snprintf(path, sizeof path, "\\%s\\%s", lo, lc);
	return add_counter(hQuery, path, phCounter);
}

PDH_STATUS WINAPI PdhAddEnglishCounterW(PDH_HQUERY hQuery, LPCWSTR szFullCounterPath, DWORD_PTR dwUserData, PDH_HCOUNTER *phCounter)
{
	char path[NAMELEN];
	md_narrow(szFullCounterPath, path, sizeof path);
	return PdhAddEnglishCounterA(hQuery, szFullCounterPath ? path : NULL, dwUserData, phCounter);
}

static int collect_fn(const char *rest, void *ctx)
{
	counter *c;
	char buf[MD_MAXLINE], *key, *value;
	snprintf(buf, sizeof buf, "%s", rest);
	if (!md_keyvalue(buf, &key, &value))
		return 0;
	for (c = ((query *) ctx)->first; c; c = c->next)
		if (!strcasecmp(c->path, key)) {
			c->value = strtod(value, NULL);
			c->status = PDH_CSTATUS_VALID_DATA;
		}
	return 0;
}

PDH_STATUS WINAPI PdhCollectQueryData(PDH_HQUERY hQuery)
{
	query *q = hQuery;
	counter *c;
	if (!q)
		return PDH_INVALID_HANDLE;
	if (!q->first)
		return PDH_NO_DATA;
	for (c = q->first; c; c = c->next)
		c->status = PDH_CSTATUS_NO_INSTANCE;
	md_each("counter", collect_fn, q);
	return ERROR_SUCCESS;
}

PDH_STATUS WINAPI PdhGetFormattedCounterValue(PDH_HCOUNTER hCounter, DWORD dwFormat, LPDWORD lpdwType, PPDH_FMT_COUNTERVALUE pValue)
{
	counter *c = hCounter;
	if (!c)
		return PDH_INVALID_HANDLE;
	if (!pValue)
		return PDH_INVALID_ARGUMENT;
	pValue->CStatus = c->status;
	if (c->status != PDH_CSTATUS_VALID_DATA)
		return PDH_INVALID_DATA;
	if (dwFormat & PDH_FMT_LONG)
		pValue->longValue = (LONG) c->value;
	else if (dwFormat & PDH_FMT_LARGE)
		pValue->largeValue = (LONGLONG) c->value;
	else if (dwFormat & PDH_FMT_DOUBLE)
		pValue->doubleValue = c->value;
	else
		return PDH_INVALID_ARGUMENT;
	return ERROR_SUCCESS;
}

PDH_STATUS WINAPI PdhRemoveCounter(PDH_HCOUNTER hCounter)
{
	counter *c = hCounter, **p;
	if (!c)
		return PDH_INVALID_HANDLE;
	for (p = &c->q->first; *p && *p != c; p = &(*p)->next)
		;
	if (*p)
		*p = c->next;
	free(c);
	return ERROR_SUCCESS;
}

PDH_STATUS WINAPI PdhCloseQuery(PDH_HQUERY hQuery)
{
	query *q = hQuery;
	if (!q)
		return PDH_INVALID_HANDLE;
	while (q->first)
		PdhRemoveCounter(q->first);
	free(q);
	return ERROR_SUCCESS;
}

/* ---- object items and the name table ---- */

struct items { const char *obj; names ctrs, insts; int found; };

static int items_fn(const char *rest, void *ctx)
{
	struct items *it = ctx;
	char o[NAMELEN], i[NAMELEN], c[NAMELEN];
	if (!counter_line(rest, o, i, c) || strcasecmp(o, it->obj))
		return 0;
	it->found = 1;
	add_name(&it->ctrs, c);
	if (*i)
		add_name(&it->insts, i);
	return 0;
}

static int instance_fn(const char *rest, void *ctx)
{
	struct items *it = ctx;
	char buf[MD_MAXLINE], *key, *value;
	snprintf(buf, sizeof buf, "%s", rest);
	if (md_keyvalue(buf, &key, &value) && !strcasecmp(key, it->obj)) {
		it->found = 1;
		add_name(&it->insts, value);
	}
	return 0;
}

/* writes t as a multi-string when it fits in *len characters (a second instance of a name, "name#1", is listed as
   "name" again, as Windows lists them); sets *len to the length needed */
static int put_list(names *t, int strip, LPSTR out, LPDWORD len)
{
	DWORD need = t->n ? 1 : 0, k, l, fits;
	for (k = 0; k < t->n; k++) {
		char *s = t->name[k], *hash = strrchr(s, '#');
		if (strip && hash && hash > s && hash[1] && strspn(hash + 1, "0123456789") == strlen(hash + 1))
			*hash = 0;
		need += strlen(s) + 1;
	}
	fits = out && *len >= need;
	for (k = 0; fits && k < t->n; k++) {
		l = strlen(t->name[k]) + 1;
		memcpy(out, t->name[k], l);
		out += l;
	}
	if (fits && need)
		*out = 0;
	*len = need;
	return fits || !need;
}

PDH_STATUS WINAPI PdhEnumObjectItemsA(LPCSTR szDataSource, LPCSTR szMachineName, LPCSTR szObjectName,
	LPSTR mszCounterList, LPDWORD pcchCounterListLength, LPSTR mszInstanceList, LPDWORD pcchInstanceListLength,
	DWORD dwDetailLevel, DWORD dwFlags)
{
	struct items it = { szObjectName };
	int fits;
	if (!szObjectName || !pcchCounterListLength || !pcchInstanceListLength)
		return PDH_INVALID_ARGUMENT;
	md_each("counter", items_fn, &it);
	md_each("instance", instance_fn, &it);
	fits = it.found && put_list(&it.ctrs, 0, mszCounterList, pcchCounterListLength);
	fits = it.found && put_list(&it.insts, 1, mszInstanceList, pcchInstanceListLength) && fits;
	free(it.ctrs.name);
	free(it.insts.name);
	return !it.found ? PDH_CSTATUS_NO_OBJECT : fits ? ERROR_SUCCESS : PDH_MORE_DATA;
}

static int table_fn(const char *rest, void *ctx)
{
	char o[NAMELEN], i[NAMELEN], c[NAMELEN];
	if (counter_line(rest, o, i, c)) {
		add_name(ctx, o);
		add_name(ctx, c);
	}
	return 0;
}

PDH_STATUS WINAPI PdhLookupPerfIndexByNameA(LPCSTR szMachineName, LPCSTR szNameBuffer, LPDWORD pdwIndex)
{
	names t = { 0 };
	char name[NAMELEN];
	DWORD k;
	if (!szNameBuffer || !pdwIndex)
		return PDH_INVALID_ARGUMENT;
	localize(szNameBuffer, name);
	md_each("counter", table_fn, &t);
	for (k = 0; k < t.n && strcasecmp(t.name[k], name); k++)
		;
	*pdwIndex = 2 * (k + 1);
	free(t.name);
	return k < t.n ? ERROR_SUCCESS : PDH_STRING_NOT_FOUND;
}

PDH_STATUS WINAPI PdhLookupPerfNameByIndexA(LPCSTR szMachineName, DWORD dwNameIndex, LPSTR szNameBuffer, LPDWORD pcchNameBufferSize)
{
	names t = { 0 };
	PDH_STATUS status = PDH_INVALID_ARGUMENT;
	DWORD k = dwNameIndex / 2 - 1, need;
	if (!pcchNameBufferSize)
		return status;
	md_each("counter", table_fn, &t);
	if (dwNameIndex >= 2 && dwNameIndex % 2 == 0 && k < t.n) {
		need = strlen(t.name[k]) + 1;
		status = szNameBuffer && *pcchNameBufferSize >= need ? ERROR_SUCCESS : PDH_MORE_DATA;
		if (status == ERROR_SUCCESS)
			memcpy(szNameBuffer, t.name[k], need);
		*pcchNameBufferSize = need;
	}
	free(t.name);
	return status;
}
