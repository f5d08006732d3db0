/*
 * Stand-in for the FML32 half of the Tuxedo client library (built into lib/libtux.so): buffers
 * that keep their fields inside themselves, and the field tables named by FIELDTBLS32 in the
 * folders of FLDTBLDIR32. Written from the callers in this project.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "tux.h"

#define FMAGIC 0x464d4c32
#define ENT(fb, off) ((FENT *)((char *)(fb) + (off)))
#define STEP(len) ((long)sizeof(FENT) + (((len) + 7) & ~7L))
#define FIRST ((long)sizeof(FBFR32))

static __thread int Ferror;
static const char *Fmsgs[] = { "no error", "FNOTFLD - buffer not fielded",
	"FNOSPACE - no space in fielded buffer", "FNOTPRES - field not present",
	"FBADFLD - unknown field number or type", "FTYPERR - invalid field type",
	"FBADNAME - unknown field name", "FMALLOC - malloc failed" };
static const char *types[] = { "short", "long", "char", "float", "double", "string", "carray" };

int *_Fget_Ferror_addr32(void) { return &Ferror; }

const char *Fstrerror32(int e)
{
	return e >= 0 && e < (int)(sizeof Fmsgs / sizeof *Fmsgs) ? Fmsgs[e] : "unknown FML error";
}

static int fail(int e)
{
	Ferror = e;
	return -1;
}

static int isbuf(FBFR32 *fb)
{
	if (fb && fb->magic == FMAGIC)
		return 1;
	Ferror = FNOTFLD;
	return 0;
}

int Fldtype32(long id) { return (int)(id >> 25); }

/* the stored length of a value of field id, or -1 */
static long vlen(long id, char *value, long len)
{
	long sizes[] = { sizeof(short), sizeof(long), 1, sizeof(float), sizeof(double) };
	if ((id & 0x1ffffff) == 0)
		return fail(FBADFLD);
	switch (Fldtype32(id)) {
	case FLD_STRING: return strlen(value) + 1;
	case FLD_CARRAY: return len;
	case FLD_SHORT: case FLD_LONG: case FLD_CHAR: case FLD_FLOAT: case FLD_DOUBLE:
		return sizes[Fldtype32(id)];
	}
	return fail(FTYPERR);
}

/* the offset of occurrence oc of id, or -1; *end gets the offset past the field's last one */
static long locate(FBFR32 *fb, long id, int oc, long *end)
{
	long off = FIRST, at = -1;
	for (; off < fb->used && ENT(fb, off)->id <= id; off += STEP(ENT(fb, off)->len))
		if (ENT(fb, off)->id == id && oc-- == 0)
			at = off;
	if (end)
		*end = off;
	return at;
}

static FENT *find(FBFR32 *fb, long id, int oc)
{
	long at = isbuf(fb) ? locate(fb, id, oc, NULL) : -2;
	if (at == -1)
		Ferror = FNOTPRES;
	return at < 0 ? NULL : ENT(fb, at);
}

/* writes the value at off, over the entry there when replace is set */
static int put(FBFR32 *fb, long off, long id, int replace, char *value, long len)
{
	long old = replace ? STEP(ENT(fb, off)->len) : 0, step = STEP(len);
	if (fb->used - old + step > fb->size)
		return fail(FNOSPACE);
	memmove((char *)fb + off + step, (char *)fb + off + old, fb->used - off - old);
	fb->used += step - old;
	ENT(fb, off)->id = id;
	ENT(fb, off)->len = len;
	memcpy(ENT(fb, off)->val, value, len);
	return 1;
}

int Finit32(FBFR32 *fb, int len)
{
	if (!fb)
		return fail(FNOTFLD);
	if (len < FIRST)
		return fail(FNOSPACE);
	fb->magic = FMAGIC;
	fb->size = len;
	fb->used = FIRST;
	return 1;
}

FBFR32 *Falloc32(int occurrences, int valuelen)
{
	long size = FIRST + occurrences * STEP(valuelen);
	FBFR32 *fb = malloc(size);
	if (!fb)
		fail(FMALLOC);
	else
		Finit32(fb, size);
	return fb;
}

int Fsizeof32(FBFR32 *fb) { return isbuf(fb) ? fb->size : -1; }

int Fchg32(FBFR32 *fb, long id, int oc, char *value, long len)
{
	long end, at, n;
	if (!isbuf(fb) || (n = vlen(id, value, len)) < 0)
		return -1;
	at = locate(fb, id, oc, &end);
	return put(fb, at < 0 ? end : at, id, at >= 0, value, n);
}

int Fadd32(FBFR32 *fb, long id, char *value, long len)
{
	long end, n;
	if (!isbuf(fb) || (n = vlen(id, value, len)) < 0)
		return -1;
	locate(fb, id, -1, &end);
	return put(fb, end, id, 0, value, n);
}

int Fappend32(FBFR32 *fb, long id, char *value, long len) { return Fadd32(fb, id, value, len); }

int Fget32(FBFR32 *fb, long id, int oc, char *value, long *len)
{
	FENT *e = find(fb, id, oc);
	if (!e)
		return -1;
	memcpy(value, e->val, e->len);
	if (len)
		*len = e->len;
	return 1;
}

char *Ffind32(FBFR32 *fb, long id, int oc, long *len)
{
	FENT *e = find(fb, id, oc);
	if (e && len)
		*len = e->len;
	return e ? e->val : NULL;
}

long Flen32(FBFR32 *fb, long id, int oc)
{
	FENT *e = find(fb, id, oc);
	return e ? e->len : -1;
}

int Foccur32(FBFR32 *fb, long id)
{
	int n = 0;
	if (!isbuf(fb))
		return -1;
	for (long off = FIRST; off < fb->used; off += STEP(ENT(fb, off)->len))
		n += ENT(fb, off)->id == id;
	return n;
}

int Fdel32(FBFR32 *fb, long id, int oc)
{
	FENT *e = find(fb, id, oc);
	long step;
	if (!e)
		return -1;
	step = STEP(e->len);
	memmove(e, (char *)e + step, fb->used - ((char *)e - (char *)fb) - step);
	fb->used -= step;
	return 1;
}

int Fdelall32(FBFR32 *fb, long id)
{
	int n = Foccur32(fb, id);
	if (n <= 0)
		return n < 0 ? -1 : fail(FNOTPRES);
	while (n--)
		Fdel32(fb, id, 0);
	return 1;
}

/* From id 0 the first field, else the one after (*id, *oc); 0 past the last. */
int Fnext32(FBFR32 *fb, long *id, long *oc, long reserved1, long reserved2)
{
	long prev = 0, occ = 0;
	if (!isbuf(fb))
		return -1;
	for (long off = FIRST; off < fb->used; off += STEP(ENT(fb, off)->len)) {
		FENT *e = ENT(fb, off);
		occ = e->id == prev ? occ + 1 : 0;
		prev = e->id;
		if (*id == 0 || e->id > *id || (e->id == *id && occ > *oc)) {
			*id = e->id;
			*oc = occ;
			return 1;
		}
	}
	return 0;
}

/* the id of name in a field table: "*base N", then "name number type" lines */
static long lookup(FILE *f, const char *name)
{
	char line[512], fname[256], type[32];
	long base = 0, num;
	while (fgets(line, sizeof line, f))
		if (sscanf(line, "*base %ld", &base) != 1 && line[0] != '#'
				&& sscanf(line, "%255s %ld %31s", fname, &num, type) == 3 && !strcmp(fname, name))
			for (long t = 0; t <= FLD_CARRAY; t++)
				if (!strcmp(type, types[t]))
					return t << 25 | (base + num);
	return 0;
}

/* Each table of FIELDTBLS32 is read from the first folder of FLDTBLDIR32 that holds it. */
int Fldid32(char *name)
{
	char tbls[1024], dirs[1024], path[2048], *t, *d, *st, *sd;
	long id = 0;
	snprintf(tbls, sizeof tbls, "%s", getenv("FIELDTBLS32") ? getenv("FIELDTBLS32") : "");
	for (t = strtok_r(tbls, ",", &st); t && !id; t = strtok_r(NULL, ",", &st)) {
		snprintf(dirs, sizeof dirs, "%s", getenv("FLDTBLDIR32") ? getenv("FLDTBLDIR32") : ".");
		for (d = strtok_r(dirs, ":", &sd); d; d = strtok_r(NULL, ":", &sd)) {
			FILE *f;
			snprintf(path, sizeof path, "%s/%s", d, t);
			if ((f = fopen(path, "r"))) {
				id = lookup(f, name);
				fclose(f);
				break;
			}
		}
	}
	if (!id)
		Ferror = FBADNAME;
	return id;
}
