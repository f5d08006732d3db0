/*
 * Stand-in for a Tuxedo workstation listener and the server behind it (built to bin/wsl):
 * "wsl PORT [auth level]" listens on 127.0.0.1 only (PORT 0 takes a free one) and prints the port
 * once it listens. It serves TOUPPER, which upper-cases every char, string and carray value of the
 * request and sends it back, fails any other service with TPENOENT, and answers tpchkauth with
 * its level (TPNOAUTH by default). Framing as in tux.h.
 */
#include <arpa/inet.h>
#include <ctype.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "tux.h"

static void toupper_fields(FBFR32 *fb)
{
	long id = 0, oc = 0, n;
	while (Fnext32(fb, &id, &oc, 0, 0) == 1) {
		int t = Fldtype32(id);
		if (t == FLD_CHAR || t == FLD_STRING || t == FLD_CARRAY)
			for (char *p = Ffind32(fb, id, oc, &n); n-- > 0; p++)
				*p = toupper((unsigned char)*p);
	}
}

static void serve(int c, int level)
{
	struct tuxmsg m;
	char *b = NULL;
	while (!tuxio(c, &m, sizeof m, 1)) {
		if (m.op == 'A') {
			m.op = 0;
			m.len = level;
			if (tuxio(c, &m, sizeof m, 0))
				break;
			continue;
		}
		if (!(b = realloc(b, m.len)) || tuxio(c, b, m.len, 1))
			break;
		((FBFR32 *)b)->size = m.len;
		if (strcmp(m.svc, "TOUPPER")) {
			m.op = TPENOENT;
			m.len = 0;
		} else {
			m.op = 0;
			toupper_fields((FBFR32 *)b);
		}
		if (tuxio(c, &m, sizeof m, 0) || tuxio(c, b, m.len, 0))
			break;
	}
	free(b);
	close(c);
}

int main(int argc, char **argv)
{
	struct sockaddr_in a = { .sin_family = AF_INET };
	socklen_t n = sizeof a;
	int s = socket(AF_INET, SOCK_STREAM, 0), one = 1, c;
	if (argc < 2) {
		fprintf(stderr, "usage: wsl PORT [auth level]\n");
		return 2;
	}
	a.sin_port = htons(atoi(argv[1]));
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(s, (struct sockaddr *)&a, sizeof a) || listen(s, 16) || getsockname(s, (struct sockaddr *)&a, &n)) {
		perror("wsl");
		return 1;
	}
	printf("wsl listening on 127.0.0.1:%d\n", ntohs(a.sin_port));
	fflush(stdout);
	signal(SIGCHLD, SIG_IGN);
	for (;;) {
		if ((c = accept(s, NULL, NULL)) < 0)
			continue;
		if (fork() == 0) {
			close(s);
			serve(c, argc > 2 ? atoi(argv[2]) : TPNOAUTH);
			_exit(0);
		}
		close(c);
	}
}
