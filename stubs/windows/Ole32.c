/*
 * Stand-in for Windows: libOle32.so, COM initialisation and a WMI provider. CoCreateInstance of the
 * WbemLocator gives fake IWbemLocator / IWbemServices / IEnumWbemClassObject / IWbemClassObject objects
 * that serve the `wmi <namespace>|<class>|<property>=<str|int|bool>:<value>|...` lines of the machine
 * description (md.h), one object a line. A namespace exists when a line names it (ROOT\CIMV2 always);
 * a property a row lacks is VT_NULL.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "standin.h"

#define S_OK 0L
#define S_FALSE 1L
#define HR(x) ((long) (int) (x))
#define E_NOINTERFACE HR(0x80004002)
#define E_POINTER HR(0x80004003)
#define REGDB_E_CLASSNOTREG HR(0x80040154)
#define RPC_E_TOO_LATE HR(0x80010119)
#define WBEM_E_NOT_FOUND HR(0x80041002)
#define WBEM_E_INVALID_NAMESPACE HR(0x8004100E)
#define WBEM_E_INVALID_QUERY HR(0x80041017)
#define WBEM_E_NOT_SUPPORTED HR(0x8004100C)
#define WBEM_E_INVALID_QUERY_TYPE HR(0x80041018)

typedef struct { unsigned d1; unsigned short d2, d3; unsigned char d4[8]; } guid;

static const guid CLSID_WbemLocator = { 0x4590f811, 0x1d3a, 0x11d0, { 0x89, 0x1f, 0x00, 0xaa, 0x00, 0x4b, 0x2e, 0x24 } };
static const guid IID_IUnknown = { 0, 0, 0, { 0xc0, 0, 0, 0, 0, 0, 0, 0x46 } };
static const guid IID_IWbemLocator = { 0xdc12a687, 0x737f, 0x11cf, { 0x88, 0x4d, 0x00, 0xaa, 0x00, 0x4b, 0x2e, 0x24 } };
static const guid IID_IWbemServices = { 0x9556dc99, 0x828c, 0x11cf, { 0xa3, 0x7e, 0x00, 0xaa, 0x00, 0x32, 0x40, 0xc7 } };
static const guid IID_IEnumWbemClassObject = { 0x027947e1, 0xd731, 0x11ce, { 0xa3, 0x57, 0, 0, 0, 0, 0, 0x01 } };
static const guid IID_IWbemClassObject = { 0xdc12a681, 0x737f, 0x11cf, { 0x88, 0x4d, 0x00, 0xaa, 0x00, 0x4b, 0x2e, 0x24 } };

/* one struct for every object: the vtable first, as COM lays objects out */
struct obj {
	void **vtbl;
	const guid *iid;
	int refs;
	char ns[256];
	char **rows;		/* enumerator: the rows of its query */
	int nrows, pos;
	char *row;		/* class object: its row */
};

static long notimpl(void) { return WBEM_E_NOT_SUPPORTED; }

static struct obj *obj_new(void **vtbl, const guid *iid)
{
	struct obj *o = calloc(1, sizeof *o);
	o->vtbl = vtbl;
	o->iid = iid;
	o->refs = 1;
	return o;
}

static long QueryInterface(struct obj *o, const guid *iid, void **out)
{
	if (!out)
		return E_POINTER;
	if (memcmp(iid, &IID_IUnknown, sizeof *iid) && memcmp(iid, o->iid, sizeof *iid)) {
		*out = NULL;
		return E_NOINTERFACE;
	}
	o->refs++;
	*out = o;
	return S_OK;
}

static unsigned AddRef(struct obj *o) { return ++o->refs; }

static unsigned Release(struct obj *o)
{
	int i;
	if (--o->refs > 0)
		return o->refs;
	for (i = 0; i < o->nrows; i++)
		free(o->rows[i]);
	free(o->rows);
	free(o->row);
	free(o);
	return 0;
}

/* BSTR (UTF-16, made by SysAllocString) to UTF-8 */
static void narrow_bstr(const unsigned short *b, char *out, size_t outlen)
{
	wchar_t w[1024];
	size_t i = 0;
	for (; b && b[i] && i + 1 < 1024; i++)
		w[i] = b[i];
	w[i] = 0;
	md_narrow(w, out, outlen);
}

/* ---- rows ---- */

struct wmi_find { const char *ns, *cls; int found; char **rows; int n; };

static int wmi_fn(const char *rest, void *ctx)
{
	struct wmi_find *w = ctx;
	const char *c = strchr(rest, '|'), *props;
	size_t n;
	if (!c || (size_t) (c - rest) != strlen(w->ns) || strncasecmp(rest, w->ns, c - rest))
		return 0;
	w->found = 1;
	props = strchr(++c, '|');
	n = props ? (size_t) (props - c) : strlen(c);
	if (w->cls && n == strlen(w->cls) && !strncasecmp(c, w->cls, n)) {
		w->rows = realloc(w->rows, (w->n + 1) * sizeof *w->rows);
		w->rows[w->n++] = strdup(props ? props + 1 : "");
	}
	return 0;
}

/* ---- IWbemClassObject ---- */

/* VARIANT: vt at 0, value at 8 (24 bytes) */
struct variant { unsigned short vt, r1, r2, r3; union { int i; short b; void *p; } v; long pad; };

static long ClassObject_Get(struct obj *o, const wchar_t *name, long flags, struct variant *val, int *type, long *flavor)
{
	char n[256], row[MD_MAXLINE], *f[MD_MAXFIELDS], *v = NULL;
	int i, k = md_fields(strcpy(row, o->row), f, MD_MAXFIELDS);
	md_narrow(name, n, sizeof n);
	if (flavor)
		*flavor = 0;
	for (i = 0; i < k; i++) {
		v = strchr(f[i], '=');
		if (v && (size_t) (v - f[i]) == strlen(n) && !strncasecmp(f[i], n, v - f[i]))
			break;
	}
	if (!val)
		return i < k ? S_OK : WBEM_E_NOT_FOUND;
	memset(val, 0, sizeof *val);
	if (i == k) {
		val->vt = 1;	/* VT_NULL */
		if (type)
			*type = 8;
		return S_OK;
	}
	v++;
	if (!strncasecmp(v, "int:", 4)) {
		val->vt = 3;	/* VT_I4, CIM_SINT32 */
		val->v.i = (int) strtol(v + 4, NULL, 0);
		if (type)
			*type = 3;
	} else if (!strncasecmp(v, "bool:", 5)) {
		val->vt = 11;	/* VT_BOOL, CIM_BOOLEAN */
		val->v.b = !strcasecmp(v + 5, "true") || !strcmp(v + 5, "1") ? -1 : 0;
		if (type)
			*type = 11;
	} else {
		val->vt = 8;	/* VT_BSTR, CIM_STRING */
		val->v.p = eg_bstr(!strncasecmp(v, "str:", 4) ? v + 4 : v);
		if (type)
			*type = 8;
	}
	return S_OK;
}

static void *class_vtbl[24] = { QueryInterface, AddRef, Release, notimpl, ClassObject_Get };

/* ---- IEnumWbemClassObject ---- */

static long Enum_Reset(struct obj *o)
{
	o->pos = 0;
	return S_OK;
}

static long Enum_Next(struct obj *o, long timeout, unsigned count, struct obj **objs, unsigned *returned)
{
	unsigned n = 0;
	if (!objs || !returned)
		return HR(0x80041008);	/* WBEM_E_INVALID_PARAMETER */
	for (; n < count && o->pos < o->nrows; n++) {
		objs[n] = obj_new(class_vtbl, &IID_IWbemClassObject);
		objs[n]->row = strdup(o->rows[o->pos++]);
	}
	*returned = n;
	return n == count ? S_OK : S_FALSE;
}

static void *enum_vtbl[8] = { QueryInterface, AddRef, Release, Enum_Reset, Enum_Next, notimpl, notimpl, notimpl };

/* ---- IWbemServices ---- */

static long Services_ExecQuery(struct obj *o, const unsigned short *lang, const unsigned short *query, long flags,
			       void *ctx, struct obj **out)
{
	char l[16], q[2048], cls[256];
	struct wmi_find w = { o->ns, cls, 0, NULL, 0 };
	struct obj *e;
	char *from;
	if (!out)
		return HR(0x80041008);
	*out = NULL;
	narrow_bstr(lang, l, sizeof l);
	narrow_bstr(query, q, sizeof q);
	if (strcasecmp(l, "WQL"))
		return WBEM_E_INVALID_QUERY_TYPE;
	from = strcasestr(q, " FROM ");
	if (strncasecmp(q, "SELECT ", 7) || !from || sscanf(from + 6, "%255s", cls) != 1)
		return WBEM_E_INVALID_QUERY;
	md_each("wmi", wmi_fn, &w);
	e = obj_new(enum_vtbl, &IID_IEnumWbemClassObject);
	e->rows = w.rows;
	e->nrows = w.n;
	*out = e;
	return S_OK;
}

static void *services_vtbl[23] = { QueryInterface, AddRef, Release, notimpl, notimpl, notimpl, notimpl, notimpl,
	notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl, notimpl,
	Services_ExecQuery, notimpl, notimpl };

/* ---- IWbemLocator ---- */

static long Locator_ConnectServer(struct obj *o, const unsigned short *resource, void *user, void *password,
				  void *locale, long flags, void *authority, void *ctx, struct obj **out)
{
	char ns[256];
	struct wmi_find w = { ns, NULL, 0 };
	struct obj *s;
	if (!out)
		return HR(0x80041008);
	*out = NULL;
	narrow_bstr(resource, ns, sizeof ns);
	md_each("wmi", wmi_fn, &w);
	if (!w.found && strcasecmp(ns, "ROOT\\CIMV2"))
		return WBEM_E_INVALID_NAMESPACE;
	s = obj_new(services_vtbl, &IID_IWbemServices);
	snprintf(s->ns, sizeof s->ns, "%s", ns);
	*out = s;
	return S_OK;
}

static void *locator_vtbl[4] = { QueryInterface, AddRef, Release, Locator_ConnectServer };

/* ---- Ole32 exports ---- */

static __thread int com_inits;
static int security_done;

long CoInitializeEx(void *reserved, unsigned mode)
{
	return com_inits++ ? S_FALSE : S_OK;
}

void CoUninitialize(void)
{
	if (com_inits > 0)
		com_inits--;
}

long CoInitializeSecurity(void *sd, long nauth, void *auth, void *reserved, unsigned level, unsigned imp,
			  void *list, unsigned caps, void *reserved3)
{
	if (__sync_lock_test_and_set(&security_done, 1))
		return RPC_E_TOO_LATE;
	return S_OK;
}

long CoCreateInstance(const guid *clsid, void *outer, unsigned ctx, const guid *iid, void **out)
{
	if (!out)
		return E_POINTER;
	*out = NULL;
	if (memcmp(clsid, &CLSID_WbemLocator, sizeof *clsid))
		return REGDB_E_CLASSNOTREG;
	if (memcmp(iid, &IID_IWbemLocator, sizeof *iid) && memcmp(iid, &IID_IUnknown, sizeof *iid))
		return E_NOINTERFACE;
	*out = obj_new(locator_vtbl, &IID_IWbemLocator);
	return S_OK;
}

long CoSetProxyBlanket(void *proxy, unsigned authn, unsigned authz, void *principal, unsigned level, unsigned imp,
		       void *identity, unsigned caps)
{
	return proxy ? S_OK : E_POINTER;
}
