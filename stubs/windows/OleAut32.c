/*
 * Stand-in for Windows: libOleAut32.so, BSTRs (4-byte byte length, UTF-16LE, terminating 0) and
 * VariantClear for the VARIANTs the WMI stand-in (Ole32.c) fills.
 */
#include <stdlib.h>
#include <wchar.h>
#include "standin.h"

/* JNA passes the string as wchar_t */
unsigned short *SysAllocString(const wchar_t *s)
{
	char utf8[MD_MAXLINE];
	if (!s)
		return NULL;
	md_narrow(s, utf8, sizeof utf8);
	return eg_bstr(utf8);
}

void SysFreeString(unsigned short *b)
{
	if (b)
		free((unsigned *) b - 1);
}

/* VARIANT: vt at 0, value at 8 */
long VariantClear(void *v)
{
	unsigned short *vt = v;
	if (!v)
		return (long) (int) 0x80070057;	/* E_INVALIDARG */
	if (*vt == 8)	/* VT_BSTR */
		SysFreeString(*(unsigned short **) ((char *) v + 8));
	*vt = 0;
	*(void **) ((char *) v + 8) = NULL;
	return 0;
}
