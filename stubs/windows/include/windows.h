/* Stand-in for Windows: the part of <windows.h> the project's own C code uses, with Linux layouts
   (DWORD/LONG/ULONG 32 bits as on Windows, WCHAR is the 4-byte wchar_t, handles are pointers). */
#ifndef EG_STANDIN_WINDOWS_H
#define EG_STANDIN_WINDOWS_H
#include <stdint.h>
#include <wchar.h>
#include <unistd.h>

#define WINAPI
#define TRUE 1
#define FALSE 0
#define ERROR_SUCCESS 0L
#define NO_ERROR 0L
#define ERROR_NOT_SUPPORTED 50L
#define ERROR_INVALID_PARAMETER 87L
#define ERROR_INSUFFICIENT_BUFFER 122L

typedef void VOID;
typedef void *HANDLE;
typedef int BOOL;
typedef uint32_t DWORD, *PDWORD, *LPDWORD;
typedef int32_t LONG;
typedef uint32_t ULONG, *PULONG;
typedef int64_t LONGLONG;
typedef uintptr_t DWORD_PTR;
typedef char CHAR, *LPSTR;
typedef const char *LPCSTR;
typedef wchar_t WCHAR, *LPWSTR;
typedef const wchar_t *LPCWSTR;

/* kernel32's Sleep */
static inline VOID Sleep(DWORD dwMilliseconds) { usleep(dwMilliseconds * 1000); }
#endif
