/*
 * Stand-in for Windows: libkernel32.so, the kernel32 calls the project makes through JNA, served from the
 * machine description (md.h): `lcid`, `drive` and `process` lines. Keeps the last-error state that the
 * other stand-in libraries set through SetLastError.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "standin.h"

static __thread unsigned last_error;

unsigned GetLastError(void) { return last_error; }
void SetLastError(unsigned code) { last_error = code; }

static unsigned lcid(const char *which)
{
	char v[64];
	if (!md_value("lcid", which, v, sizeof v))
		return 0;
	return strtoul(v, NULL, 0);
}

unsigned GetSystemDefaultLCID(void) { return lcid("system"); }
unsigned GetUserDefaultLCID(void) { return lcid("user"); }

/* drives: <root>|<type>|<total>|<free> */
struct drive_find { const char *root; char *fields[4]; char line[MD_MAXLINE]; int found; };

static int same_root(const char *a, const char *b)
{
	size_t la = strlen(a), lb = strlen(b);
	if (la && a[la - 1] == '\\') la--;
	if (lb && b[lb - 1] == '\\') lb--;
	return la == lb && !strncasecmp(a, b, la);
}

static int drive_find_fn(const char *rest, void *ctx)
{
	struct drive_find *d = ctx;
	snprintf(d->line, sizeof d->line, "%s", rest);
	if (md_fields(d->line, d->fields, 4) < 4 || !same_root(d->fields[0], d->root))
		return 0;
	return d->found = 1;
}

static struct drive_find *find_drive(const wchar_t *root, struct drive_find *d)
{
	char r[1024];
	md_narrow(root, r, sizeof r);
	d->root = r;
	d->found = 0;
	md_each("drive", drive_find_fn, d);
	d->root = NULL;
	return d->found ? d : NULL;
}

struct drive_list { unsigned short *buf; unsigned size, len; };

static int drive_list_fn(const char *rest, void *ctx)
{
	struct drive_list *l = ctx;
	char line[MD_MAXLINE], *f[4];
	unsigned short tmp[1024];
	size_t n;
	snprintf(line, sizeof line, "%s", rest);
	md_fields(line, f, 4);
	n = eg_utf16(f[0], tmp, 1024);
	if (l->buf && l->len + n + 2 <= l->size) {
		memcpy(l->buf + l->len, tmp, (n + 1) * 2);
		l->buf[l->len + n + 1] = 0;
	}
	l->len += n + 1;
	return 0;
}

/* the buffer is a Java char[]: 2-byte units */
unsigned GetLogicalDriveStringsW(unsigned size, unsigned short *buf)
{
	struct drive_list l = { buf, size, 0 };
	md_each("drive", drive_list_fn, &l);
	if (l.len + 1 > size)
		return l.len + 1;
	return l.len;
}

static unsigned drive_type(const char *t)
{
	static const char *names[] = { "unknown", "noroot", "removable", "fixed", "remote", "cdrom", "ramdisk" };
	unsigned i;
	for (i = 0; i < 7; i++)
		if (!strcasecmp(t, names[i]))
			return i;
	return strtoul(t, NULL, 0);
}

unsigned GetDriveTypeW(const wchar_t *root)
{
	struct drive_find d;
	if (!root || !find_drive(root, &d))
		return 1;	/* DRIVE_NO_ROOT_DIR */
	return drive_type(d.fields[1]);
}

int GetDiskFreeSpaceExW(const wchar_t *root, long long *freeToCaller, long long *total, long long *totalFree)
{
	struct drive_find d;
	if (!root || !find_drive(root, &d)) {
		SetLastError(ERROR_PATH_NOT_FOUND);
		return 0;
	}
	if (freeToCaller) *freeToCaller = strtoll(d.fields[3], NULL, 10);
	if (total) *total = strtoll(d.fields[2], NULL, 10);
	if (totalFree) *totalFree = strtoll(d.fields[3], NULL, 10);
	return 1;
}

/* processes: <pid>|<parent>|<exe>|<image>|<owner>|<threads> */
struct proc { int pid, ppid, threads; char exe[260], image[1024], owner[256]; };
struct proc_list { struct proc *p; int n, max, want; };

static int proc_fn(const char *rest, void *ctx)
{
	struct proc_list *l = ctx;
	char line[MD_MAXLINE], *f[6];
	struct proc *p;
	snprintf(line, sizeof line, "%s", rest);
	if (md_fields(line, f, 6) < 6 || (l->want >= 0 && atoi(f[0]) != l->want))
		return 0;
	if (l->n == l->max)
		l->p = realloc(l->p, (l->max = l->max * 2 + 16) * sizeof *l->p);
	p = &l->p[l->n++];
	p->pid = atoi(f[0]);
	p->ppid = atoi(f[1]);
	p->threads = atoi(f[5]);
	snprintf(p->exe, sizeof p->exe, "%s", f[2]);
	snprintf(p->image, sizeof p->image, "%s", f[3]);
	snprintf(p->owner, sizeof p->owner, "%s", f[4]);
	return l->want >= 0;
}

void *CreateToolhelp32Snapshot(unsigned flags, unsigned pid)
{
	struct eg_handle *h = eg_handle_new(H_SNAPSHOT);
	struct proc_list l = { NULL, 0, 0, -1 };
	if (flags & 2)	/* TH32CS_SNAPPROCESS */
		md_each("process", proc_fn, &l);
	h->data = l.p;
	h->count = l.n;
	return h;
}

/* PROCESSENTRY32W as JNA lays it out on Linux (1096 bytes) */
struct pe32 {
	unsigned dwSize, cntUsage, th32ProcessID;
	unsigned long th32DefaultHeapID;
	unsigned th32ModuleID, cntThreads, th32ParentProcessID;
	long pcPriClassBase;
	unsigned dwFlags;
	wchar_t szExeFile[260];
};

static int process_entry(void *snap, struct pe32 *e, int first)
{
	struct eg_handle *h = eg_handle_get(snap, H_SNAPSHOT);
	struct proc *p;
	if (!h || !e) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	if (e->dwSize < sizeof *e) {
		SetLastError(ERROR_BAD_LENGTH);
		return 0;
	}
	if (first)
		h->pos = 0;
	if (h->pos >= h->count) {
		SetLastError(ERROR_NO_MORE_FILES);
		return 0;
	}
	p = (struct proc *) h->data + h->pos++;
	memset(e, 0, sizeof *e);
	e->dwSize = sizeof *e;
	e->th32ProcessID = p->pid;
	e->th32ParentProcessID = p->ppid;
	e->cntThreads = p->threads;
	e->pcPriClassBase = 8;
	md_widen(p->exe, e->szExeFile, 260);
	return 1;
}

int Process32FirstW(void *snap, struct pe32 *e) { return process_entry(snap, e, 1); }
int Process32NextW(void *snap, struct pe32 *e) { return process_entry(snap, e, 0); }

void *OpenProcess(unsigned access, int inherit, unsigned pid)
{
	struct proc_list l = { NULL, 0, 0, (int) pid };
	struct eg_handle *h;
	md_each("process", proc_fn, &l);
	if (!l.n) {
		SetLastError(ERROR_INVALID_PARAMETER);
		return NULL;
	}
	h = eg_handle_new(H_PROCESS);
	h->pid = pid;
	snprintf(h->name, sizeof h->name, "%s", l.p->image);
	snprintf(h->owner, sizeof h->owner, "%s", l.p->owner);
	free(l.p);
	return h;
}

/* the buffer is a Java char[]: 2-byte units; *size in units */
int QueryFullProcessImageNameW(void *process, unsigned flags, unsigned short *buf, unsigned *size)
{
	struct eg_handle *h = eg_handle_get(process, H_PROCESS);
	size_t n;
	if (!h || !size) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	if (!h->name[0]) {
		SetLastError(ERROR_GEN_FAILURE);
		return 0;
	}
	n = eg_utf16_len(h->name);
	if (!buf || n + 1 > *size) {
		SetLastError(ERROR_INSUFFICIENT_BUFFER);
		return 0;
	}
	*size = eg_utf16(h->name, buf, *size);
	return 1;
}

int CloseHandle(void *handle)
{
	struct eg_handle *h = eg_handle_get(handle, 0);
	if (!h) {
		SetLastError(ERROR_INVALID_HANDLE);
		return 0;
	}
	eg_handle_free(h);
	return 1;
}

void *LocalFree(void *mem)
{
	free(mem);
	return NULL;
}

static const struct { unsigned code; const char *text; } messages[] = {
	{ 0, "The operation completed successfully." },
	{ ERROR_FILE_NOT_FOUND, "The system cannot find the file specified." },
	{ ERROR_PATH_NOT_FOUND, "The system cannot find the path specified." },
	{ ERROR_ACCESS_DENIED, "Access is denied." },
	{ ERROR_INVALID_HANDLE, "The handle is invalid." },
	{ ERROR_NO_MORE_FILES, "There are no more files." },
	{ ERROR_BAD_LENGTH, "The program issued a command but the command length is incorrect." },
	{ ERROR_GEN_FAILURE, "A device attached to the system is not functioning." },
	{ ERROR_HANDLE_EOF, "Reached the end of the file." },
	{ ERROR_INVALID_PARAMETER, "The parameter is incorrect." },
	{ ERROR_INSUFFICIENT_BUFFER, "The data area passed to a system call is too small." },
	{ ERROR_MORE_DATA, "More data is available." },
	{ ERROR_NONE_MAPPED, "No mapping between account names and security IDs was done." },
	{ ERROR_CTX_WINSTATION_NOT_FOUND, "The specified session cannot be found." },
};

/* system messages only; FORMAT_MESSAGE_ALLOCATE_BUFFER (0x100) returns a LocalAlloc'd string in *buffer */
unsigned FormatMessageW(unsigned flags, void *source, unsigned id, unsigned lang, void *buffer, unsigned size, void *args)
{
	char text[256];
	unsigned i, n;
	if ((id & 0xFFFF0000) == 0x80070000)	/* HRESULT_FROM_WIN32 */
		id &= 0xFFFF;
	for (i = 0; i < sizeof messages / sizeof *messages && messages[i].code != id; i++)
		;
	if (!(flags & 0x1000) || i == sizeof messages / sizeof *messages) {
		SetLastError(317);	/* ERROR_MR_MID_NOT_FOUND */
		return 0;
	}
	snprintf(text, sizeof text, "%s\r\n", messages[i].text);
	n = strlen(text);
	if (flags & 0x100) {
		*(wchar_t **) buffer = eg_wdup(text);
	} else {
		if (!buffer || size < n + 1) {
			SetLastError(ERROR_INSUFFICIENT_BUFFER);
			return 0;
		}
		md_widen(text, buffer, size);
	}
	return n;
}
