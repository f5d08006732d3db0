/*
 * Stand-in for the Tuxedo workstation client headers: what the stand-in client library
 * (lib/libtux.so, from fml32.c and tp.c) and the stand-in listener (bin/wsl, from wsl.c) share.
 * Written from the callers in this project; it is not the vendor's header.
 */
#ifndef TUX_H
#define TUX_H

/* FML32 field types: a field id's top bits (id >> 25) */
enum { FLD_SHORT, FLD_LONG, FLD_CHAR, FLD_FLOAT, FLD_DOUBLE, FLD_STRING, FLD_CARRAY };
/* FML32 error numbers, read through _Fget_Ferror_addr32 */
enum { FNOTFLD = 1, FNOSPACE, FNOTPRES, FBADFLD, FTYPERR, FBADNAME, FMALLOC };
/* tperrno values, read through _tmget_tperrno_addr */
enum { TPEINVAL = 1, TPENOENT, TPEOS, TPEPROTO, TPESYSTEM };
/* tpchkauth levels */
enum { TPNOAUTH, TPSYSAUTH, TPAPPAUTH };

/*
 * An FML32 buffer: this header, then its fields in field-id order, each an FENT whose value is
 * padded to 8 bytes. It holds no pointers, so its first used bytes can cross a socket as they are.
 */
typedef struct { int magic, size, used, spare; } FBFR32;
typedef struct { int id, len; char val[]; } FENT;

/*
 * The framing between the library and wsl: a request is a tuxmsg of op 'C' (tpcall: svc named,
 * len request bytes follow) or 'A' (tpchkauth); a reply is a tuxmsg whose op is 0 or a tperrno
 * and whose len counts the reply bytes that follow, or is the security level for 'A'.
 */
struct tuxmsg { int op, len; char svc[32]; };
int tuxio(int fd, void *p, long n, int rd);

int Fldtype32(long id);
int Fsizeof32(FBFR32 *fb);
int Finit32(FBFR32 *fb, int len);
int Fnext32(FBFR32 *fb, long *id, long *oc, long reserved1, long reserved2);
char *Ffind32(FBFR32 *fb, long id, int oc, long *len);

#endif
