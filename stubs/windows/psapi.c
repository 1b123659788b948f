/*
 * Stand-in for Windows: libpsapi.so, GetPerformanceInfo from the `perfinfo <field>=<value>` lines of the
 * machine description (md.h); a field without a line is 0.
 */
#include <stdlib.h>
#include <string.h>
#include "standin.h"

/* PERFORMANCE_INFORMATION as JNA lays it out on Linux (104 bytes) */
struct perfinfo {
	unsigned cb;
	unsigned long CommitTotal, CommitLimit, CommitPeak, PhysicalTotal, PhysicalAvailable, SystemCache,
		KernelTotal, KernelPaged, KernelNonpaged, PageSize;
	unsigned HandleCount, ProcessCount, ThreadCount;
};

static unsigned long field(const char *name)
{
	char v[64];
	return md_value("perfinfo", name, v, sizeof v) ? strtoul(v, NULL, 0) : 0;
}

int GetPerformanceInfo(struct perfinfo *p, unsigned cb)
{
	if (!p || cb < sizeof *p) {
		SetLastError(ERROR_BAD_LENGTH);
		return 0;
	}
	memset(p, 0, sizeof *p);
	p->cb = sizeof *p;
	p->CommitTotal = field("CommitTotal");
	p->CommitLimit = field("CommitLimit");
	p->CommitPeak = field("CommitPeak");
	p->PhysicalTotal = field("PhysicalTotal");
	p->PhysicalAvailable = field("PhysicalAvailable");
	p->SystemCache = field("SystemCache");
	p->KernelTotal = field("KernelTotal");
	p->KernelPaged = field("KernelPaged");
	p->KernelNonpaged = field("KernelNonpaged");
	p->PageSize = field("PageSize");
	p->HandleCount = field("HandleCount");
	p->ProcessCount = field("ProcessCount");
	p->ThreadCount = field("ThreadCount");
	return 1;
}
