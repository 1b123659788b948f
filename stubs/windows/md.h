/*
 * Stand-in for Windows: the machine description that every stand-in library serves its data from.
 *
 * The file named by the environment variable EG_WINDOWS_MACHINE is plain text, one entry a line,
 * "<kind> <rest>"; blank lines and lines starting with '#' are skipped. It is read anew at each call,
 * so a value may change between two calls. Kinds and their rest:
 *   counter <full counter path>=<value>           \Processor(_Total)\% Processor Time=12.5
 *   instance <Object>=<instance>                  an instance of an object beside those its counters name
 *   perfname <name>=<English name>                an object or counter name of a non-English machine (default: itself)
 *   process <pid>|<parent pid>|<exe name>|<image path>|<DOMAIN\user>|<threads>
 *   drive <root>|<drive type>|<total bytes>|<free bytes>
 *   perfinfo <PERFORMANCE_INFORMATION field>=<value>
 *   lcid system=<n>   /   lcid user=<n>
 *   session <id>|<state>|<station>|<user>|<domain>|<client address>|<protocol type>
 *   registry <HKLM|HKCU>\<key path>\<value name>=<data>
 *   wmi <namespace>|<class>|<property>=<str|int|bool>:<value>|...   one row a line
 *   tcpstats <family 2|23>|<active opens>|<passive opens>|<current connections>|<reset connections>
 *   tcprow <local address>:<port>|<remote address>:<port>|<state>   IPv4; state as MIB_TCP_STATE, 5 = established
 *   eventlog <log>|<record number>|<time generated, seconds>|<event id>|<source>|<type>|<string>|...
 * Where "key=value" is given, the value is what follows the last '='.
 */
#ifndef EG_WINDOWS_MD_H
#define EG_WINDOWS_MD_H
#include <stddef.h>
#include <wchar.h>

#define MD_MAXLINE 4096
#define MD_MAXFIELDS 64

/* Calls fn with the rest of each line of this kind, in file order, until fn returns non-zero.
   Returns the number of lines seen; -1 when the file cannot be read. */
int md_each(const char *kind, int (*fn)(const char *rest, void *ctx), void *ctx);
/* Finds the first "kind key=value" line whose key equals key (case-insensitive) and copies its value.
   Returns 1 when found, 0 when not. */
int md_value(const char *kind, const char *key, char *out, size_t outlen);
/* Splits line (modified in place) at '|'; returns the number of fields. */
int md_fields(char *line, char **fields, int max);
/* Splits "key=value" (modified in place) at its last '='; returns 0 when there is none. */
int md_keyvalue(char *rest, char **key, char **value);

/* wchar_t (JNA's unicode strings on Linux) to and from UTF-8 */
void md_narrow(const wchar_t *in, char *out, size_t outlen);
void md_widen(const char *in, wchar_t *out, size_t outlen);
#endif
