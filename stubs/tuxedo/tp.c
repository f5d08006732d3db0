/*
 * Stand-in for the ATMI half of the Tuxedo workstation client library (built into lib/libtux.so):
 * the environment, FML32 typed buffers, the user log, and calls to the stand-in listener wsl at
 * the wsnaddr //host:port, over TCP with the framing of tux.h. Written from the callers in this
 * project.
 */
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "tux.h"

static __thread int tperrno;
static int conn = -1;
static const char *tpmsgs[] = { "no error", "TPEINVAL - invalid arguments",
	"TPENOENT - no entry found", "TPEOS - operating system error",
	"TPEPROTO - called in an improper context", "TPESYSTEM - no listener answered" };

int *_tmget_tperrno_addr(void) { return &tperrno; }

const char *tpstrerror(int e)
{
	return e >= 0 && e < (int)(sizeof tpmsgs / sizeof *tpmsgs) ? tpmsgs[e] : "unknown error";
}

static int tpfail(int e)
{
	tperrno = e;
	return -1;
}

/* reads or writes all n bytes; 0 on success */
int tuxio(int fd, void *p, long n, int rd)
{
	for (long k; n > 0; p = (char *)p + k, n -= k)
		if ((k = rd ? recv(fd, p, n, 0) : send(fd, p, n, MSG_NOSIGNAL)) <= 0)
			return -1;
	return 0;
}

int tuxputenv(char *kv)
{
	return strchr(kv, '=') ? putenv(strdup(kv)) : tpfail(TPEINVAL);
}

/* puts the KEY=VALUE lines of the file's top part and of its [label] section */
int tuxreadenv(char *file, char *label)
{
	char line[1024];
	int on = 1;
	size_t n = label ? strlen(label) : 0;
	FILE *f = fopen(file, "r");
	if (!f)
		return tpfail(TPEOS);
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '[')
			on = label && !strncmp(line + 1, label, n) && line[n + 1] == ']';
		else if (on && line[0] != '#' && strchr(line, '='))
			tuxputenv(line);
	}
	fclose(f);
	return 0;
}

/* connects to the wsnaddr //host:port; -1 when none answers */
static int dial(void)
{
	char *addr = getenv("wsnaddr") ? getenv("wsnaddr") : getenv("WSNADDR"), host[256], port[16];
	struct addrinfo hint = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *ai;
	int fd;
	if (!addr || sscanf(addr, "//%255[^:]:%15s", host, port) != 2)
		return tpfail(TPEINVAL);
	if (getaddrinfo(host, port, &hint, &ai))
		return tpfail(TPESYSTEM);
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (connect(fd, ai->ai_addr, ai->ai_addrlen)) {
		close(fd);
		fd = tpfail(TPESYSTEM);
	}
	freeaddrinfo(ai);
	return fd;
}

static int hangup(int e)
{
	close(conn);
	conn = -1;
	return tpfail(e);
}

int tpterm(void)
{
	if (conn >= 0)
		close(conn);
	conn = -1;
	return 0;
}

/* joins the listener that wsnaddr names now, leaving any earlier one */
int tpinit(long tpinfo)
{
	tpterm();
	return (conn = dial()) < 0 ? -1 : 0;
}

/* asks the listener that wsnaddr names for its security level */
int tpchkauth(void)
{
	struct tuxmsg m = { 'A' };
	int fd = dial();
	if (fd < 0)
		return -1;
	if (tuxio(fd, &m, sizeof m, 0) || tuxio(fd, &m, sizeof m, 1))
		m.len = tpfail(TPESYSTEM);
	close(fd);
	return m.len;
}

char *tpalloc(char *type, char *subtype, long size)
{
	FBFR32 *fb;
	if (strcmp(type, "FML32")) {
		tpfail(TPENOENT);
		return NULL;
	}
	if ((fb = malloc(size)) && Finit32(fb, size) < 0) {
		free(fb);
		fb = NULL;
	}
	if (!fb)
		tpfail(TPEOS);
	return (char *)fb;
}

char *tprealloc(char *buf, long size)
{
	FBFR32 *fb = realloc(buf, size);
	if (!fb)
		tpfail(TPEOS);
	else
		fb->size = size;
	return (char *)fb;
}

void tpfree(char *buf) { free(buf); }

/* The request's used bytes go out; the reply is copied into *odata, which grows to hold it. */
int tpcall(char *svc, char *idata, long ilen, char **odata, long *olen, long flags)
{
	FBFR32 *in = (FBFR32 *)idata;
	struct tuxmsg m = { 'C' };
	long size;
	char *out;
	if (conn < 0)
		return tpfail(TPEPROTO);
	if (Fsizeof32(in) < 0 || !odata)
		return tpfail(TPEINVAL);
	m.len = in->used;
	snprintf(m.svc, sizeof m.svc, "%s", svc);
	if (tuxio(conn, &m, sizeof m, 0) || tuxio(conn, in, in->used, 0) || tuxio(conn, &m, sizeof m, 1))
		return hangup(TPESYSTEM);
	if (m.op)
		return tpfail(m.op);
	if ((size = Fsizeof32((FBFR32 *)*odata)) < m.len) {
		if (!(out = tprealloc(*odata, m.len)))
			return hangup(TPEOS);
		*odata = out;
		size = m.len;
	}
	if (tuxio(conn, *odata, m.len, 1))
		return hangup(TPESYSTEM);
	((FBFR32 *)*odata)->size = size;
	if (olen)
		*olen = m.len;
	return 0;
}

/* appends a time-stamped line to ULOG.mmddyy, its prefix from ULOGPFX */
int userlog(char *format, ...)
{
	char path[2048], *pfx = getenv("ULOGPFX");
	time_t now = time(NULL);
	struct tm tm;
	va_list ap;
	FILE *f;
	int n;
	localtime_r(&now, &tm);
	snprintf(path, sizeof path, "%s.%02d%02d%02d", pfx ? pfx : "ULOG", tm.tm_mon + 1, tm.tm_mday,
			tm.tm_year % 100);
	if (!(f = fopen(path, "a")))
		return -1;
	fprintf(f, "%02d%02d%02d.%d: ", tm.tm_hour, tm.tm_min, tm.tm_sec, (int)getpid());
	va_start(ap, format);
	n = vfprintf(f, format, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
	return n;
}
