/*
 * Stand-in for Windows: libAdvapi32.so, served from the machine description (md.h).
 * Process tokens and accounts: the owner of a `process` line (DOMAIN\user); each distinct owner, in file
 * order, has the SID S-1-5-21-0-0-0-<1000 + its index>. Registry: `registry` lines, all values REG_SZ.
 * Event log: `eventlog` lines, read as ReadEventLogW hands out EVENTLOGRECORDs.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "standin.h"

/* ---- tokens, SIDs, accounts ---- */

struct owner_find { const char *want; int index, seen; char found[256]; char list[256][256]; };

/* index of want among the distinct owners (want NULL: the owner of that index) */
static int owner_fn(const char *rest, void *ctx)
{
	struct owner_find *o = ctx;
	char line[MD_MAXLINE], *f[6];
	int i;
	snprintf(line, sizeof line, "%s", rest);
	if (md_fields(line, f, 6) < 6 || !f[4][0])
		return 0;
	for (i = 0; i < o->seen && strcasecmp(o->list[i], f[4]); i++)
		;
	if (i == o->seen && o->seen < 256)
		snprintf(o->list[o->seen++], 256, "%s", f[4]);
	if ((o->want && !strcasecmp(o->want, f[4])) || (!o->want && i == o->index)) {
		o->index = i;
		snprintf(o->found, sizeof o->found, "%s", f[4]);
		return 1;
	}
	return 0;
}

int OpenProcessToken(void *process, unsigned access, void **token)
{
	struct eg_handle *p = eg_handle_get(process, H_PROCESS), *t;
	if (!p || !token) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	if (!p->owner[0]) {
		SetLastError(ERROR_ACCESS_DENIED);
		return 0;
	}
	t = eg_handle_new(H_TOKEN);
	t->pid = p->pid;
	snprintf(t->owner, sizeof t->owner, "%s", p->owner);
	*token = t;
	return 1;
}

/* SID: revision 1, 5 sub-authorities, authority 5 (NT): 21, 0, 0, 0, rid */
struct sid { unsigned char rev, count, auth[6]; unsigned sub[5]; };

/* TokenUser (1) only: TOKEN_USER { PSID Sid; DWORD Attributes; } followed by the SID */
int GetTokenInformation(void *token, int cls, void *info, unsigned len, unsigned *retlen)
{
	struct eg_handle *t = eg_handle_get(token, H_TOKEN);
	struct owner_find o = { 0 };
	unsigned need = 16 + sizeof(struct sid);
	struct sid *s;
	if (!t || !retlen) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	if (cls != 1) {
		SetLastError(ERROR_INVALID_PARAMETER);
		return 0;
	}
	*retlen = need;
	if (!info || len < need) {
		SetLastError(ERROR_INSUFFICIENT_BUFFER);
		return 0;
	}
	o.want = t->owner;
	md_each("process", owner_fn, &o);
	if (!o.found[0]) {	/* the owner left the file since the token was opened */
		SetLastError(ERROR_NONE_MAPPED);
		return 0;
	}
	s = (struct sid *) ((char *) info + 16);
	memset(s, 0, sizeof *s);
	s->rev = 1;
	s->count = 5;
	s->auth[5] = 5;
	s->sub[0] = 21;
	s->sub[4] = 1000 + o.index;
	*(void **) info = s;
	*(unsigned *) ((char *) info + 8) = 0;
	return 1;
}

unsigned GetLengthSid(const struct sid *s)
{
	return 8 + 4 * s->count;
}

/* the owner a SID of ours stands for, in o->found */
static int sid_owner(const struct sid *s, struct owner_find *o)
{
	memset(o, 0, sizeof *o);
	if (!s || s->rev != 1 || s->count != 5 || s->auth[5] != 5 || s->sub[0] != 21 || s->sub[4] < 1000)
		return 0;
	o->index = s->sub[4] - 1000;
	md_each("process", owner_fn, o);
	return o->found[0] != 0;
}

/* name and domain are Java char[]: 2-byte units; the counts in units */
int LookupAccountSidW(const wchar_t *system, const struct sid *s, unsigned short *name, unsigned *cchName,
		      unsigned short *domain, unsigned *cchDomain, int *use)
{
	struct owner_find o;
	char *user, *dom = "";
	unsigned nlen, dlen;
	if (!sid_owner(s, &o)) {
		SetLastError(ERROR_NONE_MAPPED);
		return 0;
	}
	user = strchr(o.found, '\\');
	if (user) {
		*user++ = 0;
		dom = o.found;
	} else {
		user = o.found;
	}
	nlen = eg_utf16_len(user);
	dlen = eg_utf16_len(dom);
	if (!name || *cchName < nlen + 1 || !domain || *cchDomain < dlen + 1) {
		*cchName = nlen + 1;
		*cchDomain = dlen + 1;
		SetLastError(ERROR_INSUFFICIENT_BUFFER);
		return 0;
	}
	*cchName = eg_utf16(user, name, *cchName);
	*cchDomain = eg_utf16(dom, domain, *cchDomain);
	if (use)
		*use = 1;	/* SidTypeUser */
	return 1;
}

int ConvertSidToStringSidW(const struct sid *s, wchar_t **out)
{
	char text[128];
	int i, n;
	if (!s || s->rev != 1 || !out) {
		SetLastError(ERROR_INVALID_PARAMETER);
		return 0;
	}
	n = snprintf(text, sizeof text, "S-1-%u", s->auth[5]);
	for (i = 0; i < s->count && i < 5; i++)
		n += snprintf(text + n, sizeof text - n, "-%u", s->sub[i]);
	*out = eg_wdup(text);
	return 1;
}

/* ---- registry: registry <ROOT>\<key>\<value name>=<data> ---- */

static const char *root_name(void *hkey)
{
	static const char *roots[] = { "HKCR", "HKCU", "HKLM", "HKU" };
	unsigned long v = (unsigned long) hkey;
	if ((v & 0xFFFFFFF0UL) == 0x80000000UL && (v & 0xF) < 4)
		return roots[v & 0xF];
	return NULL;
}

/* the full key path of hkey (root or opened key); NULL when it is neither */
static const char *key_path(void *hkey)
{
	struct eg_handle *h = eg_handle_get(hkey, H_REGKEY);
	return h ? h->name : root_name(hkey);
}

struct reg_find { const char *key, *value; int found; char data[MD_MAXLINE]; };

static int reg_fn(const char *rest, void *ctx)
{
	struct reg_find *r = ctx;
	char line[MD_MAXLINE], *k, *v, *name;
	size_t n = strlen(r->key);
	snprintf(line, sizeof line, "%s", rest);
	if (!md_keyvalue(line, &k, &v) || !(name = strrchr(k, '\\')))
		return 0;
	*name++ = 0;
	if (!r->value) {	/* key exists: it or a subkey holds a value */
		if (strncasecmp(k, r->key, n) || (k[n] && k[n] != '\\'))
			return 0;
	} else if (strcasecmp(k, r->key) || strcasecmp(name, r->value)) {
		return 0;
	}
	snprintf(r->data, sizeof r->data, "%s", v);
	return r->found = 1;
}

int RegOpenKeyExW(void *hkey, const wchar_t *sub, unsigned options, unsigned sam, void **result)
{
	const char *base = key_path(hkey);
	char s[900], path[1000];
	struct reg_find r = { path, NULL, 0 };
	struct eg_handle *h;
	if (!base || !result)
		return ERROR_INVALID_HANDLE;
	md_narrow(sub, s, sizeof s);
	snprintf(path, sizeof path, "%.590s%s%.400s", base, s[0] ? "\\" : "", s);
	if (s[0]) {
		md_each("registry", reg_fn, &r);
		if (!r.found)
			return ERROR_FILE_NOT_FOUND;
	}
	h = eg_handle_new(H_REGKEY);
	snprintf(h->name, sizeof h->name, "%s", path);
	*result = h;
	return 0;
}

/* REG_SZ data as wchar_t (JNA reads it with getWideString); sizes in bytes */
int RegQueryValueExW(void *hkey, const wchar_t *value, unsigned *reserved, unsigned *type, void *data, unsigned *cb)
{
	const char *path = key_path(hkey);
	char v[1024];
	struct reg_find r = { path, v, 0 };
	unsigned need;
	if (!path)
		return ERROR_INVALID_HANDLE;
	md_narrow(value, v, sizeof v);
	md_each("registry", reg_fn, &r);
	if (!r.found)
		return ERROR_FILE_NOT_FOUND;
	need = (strlen(r.data) + 1) * sizeof(wchar_t);
	if (type)
		*type = 1;	/* REG_SZ */
	if (data && cb && *cb < need) {
		*cb = need;
		return ERROR_MORE_DATA;
	}
	if (data)
		md_widen(r.data, data, need / sizeof(wchar_t));
	if (cb)
		*cb = need;
	return 0;
}

int RegCloseKey(void *hkey)
{
	struct eg_handle *h = eg_handle_get(hkey, H_REGKEY);
	if (h)
		eg_handle_free(h);
	return h || root_name(hkey) ? 0 : ERROR_INVALID_HANDLE;
}

/* ---- event log: eventlog <log>|<record>|<time>|<event id>|<source>|<type>|<string>|... ---- */

int CloseEventLog(void *handle)
{
	struct eg_handle *h = eg_handle_get(handle, H_EVENTLOG);
	if (!h) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	eg_handle_free(h);
	return 1;
}

struct ev_pick { const char *log; int backwards, any; long last, best; char line[MD_MAXLINE]; };

/* the next record after last in reading order */
static int ev_fn(const char *rest, void *ctx)
{
	struct ev_pick *e = ctx;
	char line[MD_MAXLINE], *f[5];
	long n;
	snprintf(line, sizeof line, "%s", rest);
	if (md_fields(line, f, 5) < 5 || strcasecmp(f[0], e->log))
		return 0;
	e->any = 1;
	n = atol(f[1]);
	if (e->last >= 0 && (e->backwards ? n >= e->last : n <= e->last))
		return 0;
	if (e->best < 0 || (e->backwards ? n > e->best : n < e->best)) {
		e->best = n;
		snprintf(e->line, sizeof e->line, "%s", rest);
	}
	return 0;
}

/* an unknown log name opens the Application log, as Windows does */
void *OpenEventLogW(const wchar_t *server, const wchar_t *log)
{
	struct eg_handle *h = eg_handle_new(H_EVENTLOG);
	struct ev_pick e = { h->name, 0, 0, -1, -1 };
	md_narrow(log, h->name, sizeof h->name);
	md_each("eventlog", ev_fn, &e);
	if (!e.any)
		snprintf(h->name, sizeof h->name, "Application");
	h->last = -1;
	return h;
}

/* EVENTLOGRECORD (56 bytes), source and computer name (wchar_t), strings, then the length again */
struct evrec {
	unsigned Length, Reserved, RecordNumber, TimeGenerated, TimeWritten, EventID;
	unsigned short EventType, NumStrings, EventCategory, ReservedFlags;
	unsigned ClosingRecordNumber, StringOffset, UserSidLength, UserSidOffset, DataLength, DataOffset;
};

static unsigned ev_type(const char *t)
{
	static const char *names[] = { "Error", "Warning", "Information", "AuditSuccess", "AuditFailure" };
	int i;
	for (i = 0; i < 5; i++)
		if (!strcasecmp(t, names[i]))
			return 1 << i;
	return strtoul(t, NULL, 0);
}

/* writes the record of line at buf when it fits in room; returns its length */
static unsigned ev_record(char *line, char *buf, unsigned room)
{
	char *f[MD_MAXFIELDS];
	int n = md_fields(line, f, MD_MAXFIELDS), i;
	unsigned len = sizeof(struct evrec), off;
	struct evrec *r = (struct evrec *) buf;
	for (i = 4; i < n; i++)
		len += (strlen(f[i]) + 1) * sizeof(wchar_t);	/* source, strings: wchar_t never fewer than bytes */
	len += 2 * sizeof(wchar_t) + 4;				/* computer name "." and the closing length */
	if (len > room)
		return len;
	memset(buf, 0, len);
	r->Length = len;
	r->Reserved = 0x654c664c;	/* "LfLe" */
	r->RecordNumber = atol(f[1]);
	r->TimeGenerated = r->TimeWritten = atol(f[2]);
	r->EventID = strtoul(f[3], NULL, 0);
	r->EventType = n > 5 ? ev_type(f[5]) : 0;
	r->NumStrings = n > 6 ? n - 6 : 0;
	off = sizeof *r;
	md_widen(f[4], (wchar_t *) (buf + off), MD_MAXLINE);
	off += (wcslen((wchar_t *) (buf + off)) + 1) * sizeof(wchar_t);
	md_widen(".", (wchar_t *) (buf + off), 2);
	off += 2 * sizeof(wchar_t);
	r->StringOffset = off;
	for (i = 6; i < n; i++) {
		md_widen(f[i], (wchar_t *) (buf + off), MD_MAXLINE);
		off += (wcslen((wchar_t *) (buf + off)) + 1) * sizeof(wchar_t);
	}
	r->DataOffset = off;
	*(unsigned *) (buf + len - 4) = len;
	return len;
}

/* sequential reads only (EVENTLOG_SEQUENTIAL_READ 1, FORWARDS 4 or BACKWARDS 8) */
int ReadEventLogW(void *handle, unsigned flags, unsigned offset, void *buffer, unsigned size, unsigned *read,
		  unsigned *needed)
{
	struct eg_handle *h = eg_handle_get(handle, H_EVENTLOG);
	unsigned used = 0, len;
	if (!h) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	*read = *needed = 0;
	for (;;) {
		struct ev_pick e = { h->name, (flags & 8) != 0, 0, h->last, -1 };
		md_each("eventlog", ev_fn, &e);
		if (e.best < 0)
			break;
		len = ev_record(e.line, (char *) buffer + used, size - used);
		if (len > size - used) {
			if (!used) {
				*needed = len;
				SetLastError(ERROR_INSUFFICIENT_BUFFER);
				return 0;
			}
			break;
		}
		used += len;
		h->last = e.best;
	}
	if (!used) {
		SetLastError(ERROR_HANDLE_EOF);
		return 0;
	}
	*read = used;
	return 1;
}
