/* Stand-in for Windows: reads the machine description (see md.h). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include "md.h"

int md_each(const char *kind, int (*fn)(const char *rest, void *ctx), void *ctx)
{
	const char *path = getenv("EG_WINDOWS_MACHINE");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[MD_MAXLINE];
	size_t klen = strlen(kind);
	int n = 0;
	if (!f)
		return -1;
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (strncmp(line, kind, klen) || line[klen] != ' ')
			continue;
		n++;
		if (fn(line + klen + 1, ctx))
			break;
	}
	fclose(f);
	return n;
}

struct md_find { const char *key; char *out; size_t outlen; int found; };

static int md_find_fn(const char *rest, void *ctx)
{
	struct md_find *fd = ctx;
	char buf[MD_MAXLINE], *key, *value;
	snprintf(buf, sizeof buf, "%s", rest);
	if (!md_keyvalue(buf, &key, &value) || strcasecmp(key, fd->key))
		return 0;
	snprintf(fd->out, fd->outlen, "%s", value);
	fd->found = 1;
	return 1;
}

int md_value(const char *kind, const char *key, char *out, size_t outlen)
{
	struct md_find fd = { key, out, outlen, 0 };
	md_each(kind, md_find_fn, &fd);
	return fd.found;
}

int md_fields(char *line, char **fields, int max)
{
	int n = 0;
	char *p = line;
	while (n < max) {
		fields[n++] = p;
		p = strchr(p, '|');
		if (!p)
			break;
		*p++ = 0;
	}
	return n;
}

int md_keyvalue(char *rest, char **key, char **value)
{
	char *eq = strrchr(rest, '=');
	if (!eq)
		return 0;
	*eq = 0;
	*key = rest;
	*value = eq + 1;
	return 1;
}

void md_narrow(const wchar_t *in, char *out, size_t outlen)
{
	size_t i = 0;
	for (; in && *in && i + 4 < outlen; in++) {
		unsigned c = (unsigned) *in;
		if (c < 0x80) out[i++] = c;
		else if (c < 0x800) { out[i++] = 0xC0 | (c >> 6); out[i++] = 0x80 | (c & 0x3F); }
		else if (c < 0x10000) { out[i++] = 0xE0 | (c >> 12); out[i++] = 0x80 | ((c >> 6) & 0x3F); out[i++] = 0x80 | (c & 0x3F); }
		else { out[i++] = 0xF0 | (c >> 18); out[i++] = 0x80 | ((c >> 12) & 0x3F); out[i++] = 0x80 | ((c >> 6) & 0x3F); out[i++] = 0x80 | (c & 0x3F); }
	}
	if (outlen)
		out[i] = 0;
}

void md_widen(const char *in, wchar_t *out, size_t outlen)
{
	size_t i = 0;
	const unsigned char *p = (const unsigned char *) in;
	while (p && *p && i + 1 < outlen) {
		unsigned c = *p++;
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (more)
			c &= 0x3F >> more;
		while (more-- && (*p & 0xC0) == 0x80)
			c = (c << 6) | (*p++ & 0x3F);
		out[i++] = c;
	}
	if (outlen)
		out[i] = 0;
}
