/*
 * Stand-in for Windows: what the stand-in libraries share: the objects behind the HANDLEs they hand out
 * (any of them may be closed by kernel32's CloseHandle), the last-error state kept by libkernel32,
 * Windows error codes, and the string forms JNA uses on Linux (wchar_t is 4 bytes; a Java char[]
 * argument and a BSTR hold 2-byte UTF-16).
 */
#ifndef EG_WINDOWS_STANDIN_H
#define EG_WINDOWS_STANDIN_H
#include <stdlib.h>
#include <string.h>
#include <wchar.h>
#include "md.h"

#define ERROR_FILE_NOT_FOUND 2
#define ERROR_PATH_NOT_FOUND 3
#define ERROR_ACCESS_DENIED 5
#define ERROR_INVALID_HANDLE 6
#define ERROR_NO_MORE_FILES 18
#define ERROR_BAD_LENGTH 24
#define ERROR_GEN_FAILURE 31
#define ERROR_HANDLE_EOF 38
#define ERROR_INVALID_PARAMETER 87
#define ERROR_INSUFFICIENT_BUFFER 122
#define ERROR_MORE_DATA 234
#define ERROR_NONE_MAPPED 1332
#define ERROR_CTX_WINSTATION_NOT_FOUND 7022

void SetLastError(unsigned code);	/* libkernel32 */

#define EG_HANDLE_MAGIC 0x45674877
enum { H_SNAPSHOT = 1, H_PROCESS, H_TOKEN, H_REGKEY, H_EVENTLOG };

struct eg_handle {
	unsigned magic;
	int kind, pid, pos, count;
	long last;		/* event log: last record number handed out */
	char name[1024];	/* process: image path; registry key: ROOT\path; event log: log name */
	char owner[256];	/* process, token: DOMAIN\user */
	void *data;		/* snapshot: its processes */
};

static inline struct eg_handle *eg_handle_new(int kind)
{
	struct eg_handle *h = calloc(1, sizeof *h);
	h->magic = EG_HANDLE_MAGIC;
	h->kind = kind;
	return h;
}

/* the handle when it is one of ours (of that kind, 0 = any); NULL for NULL, INVALID_HANDLE_VALUE, HKEY roots */
static inline struct eg_handle *eg_handle_get(void *p, int kind)
{
	struct eg_handle *h = p;
	unsigned long v = (unsigned long) p, hi = v >> 32;
	if (v < 0x10000 || (v & 7) || ((hi == 0 || hi == 0xFFFFFFFFUL) && (v & 0xFFFFFFF0UL) == 0x80000000UL)
	    || h->magic != EG_HANDLE_MAGIC || (kind && h->kind != kind))
		return NULL;
	return h;
}

static inline void eg_handle_free(struct eg_handle *h)
{
	h->magic = 0;
	free(h->data);
	free(h);
}

/* UTF-8 to UTF-16 in out (room for outlen units incl. the terminating 0); returns the units written */
static inline size_t eg_utf16(const char *in, unsigned short *out, size_t outlen)
{
	wchar_t w[MD_MAXLINE];
	size_t i, n = 0;
	md_widen(in, w, MD_MAXLINE);
	for (i = 0; w[i]; i++) {
		unsigned c = w[i];
		if (n + (c >= 0x10000) + 1 >= outlen)
			break;
		if (c >= 0x10000) {
			c -= 0x10000;
			out[n++] = 0xD800 | (c >> 10);
			c = 0xDC00 | (c & 0x3FF);
		}
		out[n++] = c;
	}
	if (outlen)
		out[n] = 0;
	return n;
}

/* UTF-16 units needed for in, without the terminating 0 */
static inline size_t eg_utf16_len(const char *in)
{
	unsigned short buf[MD_MAXLINE * 2];
	return eg_utf16(in, buf, MD_MAXLINE * 2);
}

/* a BSTR as SysAllocString makes it: 4-byte byte length, UTF-16LE, terminating 0; points past the length */
static inline unsigned short *eg_bstr(const char *utf8)
{
	size_t n = eg_utf16_len(utf8);
	unsigned *p = malloc(4 + 2 * (n + 1));
	*p = 2 * n;
	eg_utf16(utf8, (unsigned short *) (p + 1), n + 1);
	return (unsigned short *) (p + 1);
}

/* malloc'd wchar_t copy of a UTF-8 string */
static inline wchar_t *eg_wdup(const char *utf8)
{
	size_t n = strlen(utf8) + 1;
	wchar_t *w = malloc(n * sizeof(wchar_t));
	md_widen(utf8, w, n);
	return w;
}
#endif
