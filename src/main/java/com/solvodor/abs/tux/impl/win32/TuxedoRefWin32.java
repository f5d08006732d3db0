/*
 * Windows binding of ITuxedoRef: each method forwards unchanged to a JNA proxy of the native
 * library "wtuxws32", found through the jna.library.path that the factory sets to TUXDIR/bin. The
 * proxy is created once, when the nested interface's INSTANCE is first used, and every instance of
 * this class shares it. Unlike the Linux binding, the error codes come from exported functions
 * that return the value directly rather than an address. Fnext32 supplies zeros for the reserved
 * native arguments.
 */
package com.solvodor.abs.tux.impl.win32;

import com.solvodor.abs.tux.core.ITuxedo;
import com.solvodor.abs.tux.core.ITuxedoRef;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class TuxedoRefWin32 implements ITuxedoRef {
	
	private interface TuxedoWin32 extends ITuxedo {
		/**
		 * JNA resolves this as wtuxws32.dll. Loading happens when INSTANCE is first used, not when
		 * this class is constructed, so a missing DLL shows up on the first call.
		 */
		TuxedoWin32 INSTANCE = Native.loadLibrary("wtuxws32", TuxedoWin32.class);
		/**
		 * Exported getter that returns the current ATMI error code directly, with no address
		 * lookup.
		 */
		int gettperrno();
		
		/**
		 * Exported getter for the FML32 error code, returned the same way and read by getFerror32
		 * below.
		 */
		int getFerror32();
	}

	@Override
	public int tuxputenv(String kv) {
		return TuxedoWin32.INSTANCE.tuxputenv(kv);
	}

	@Override
	public int tuxreadenv(String file, String lable) {
		return TuxedoWin32.INSTANCE.tuxreadenv(file, lable);
	}

	@Override
	public int tpinit(long pTPINFO) {
		return TuxedoWin32.INSTANCE.tpinit(pTPINFO);
	}

	@Override
	public int tpterm() {
		return TuxedoWin32.INSTANCE.tpterm();
	}

	@Override
	public Pointer tpalloc(String type, String subType, long size) {
		return TuxedoWin32.INSTANCE.tpalloc(type, subType, size);
	}

	@Override
	public long tprealloc(Pointer pBuf, long size) {
		return TuxedoWin32.INSTANCE.tprealloc(pBuf, size);
	}

	@Override
	public void tpfree(Pointer pBuf) {
		TuxedoWin32.INSTANCE.tpfree(pBuf);
	}

	@Override
	public int tpcall(String svcname, Pointer pSendBuf, NativeLong slen,
			PointerByReference ppRespBuf, NativeLongByReference rlen, NativeLong flag) {
		// After return, ppRespBuf holds the response buffer, which the native call may have
		// reallocated, and rlen holds its length.
		return TuxedoWin32.INSTANCE.tpcall(svcname, pSendBuf, slen, ppRespBuf, rlen, flag);
	}

	@Override
	public int gettperrno() {
		return TuxedoWin32.INSTANCE.gettperrno();
	}

	@Override
	public String tpstrerror(int terrno) {
		return TuxedoWin32.INSTANCE.tpstrerror(terrno);
	}

	@Override
	public int userlog(String format, Object... args) {
		return TuxedoWin32.INSTANCE.userlog(format, args);
	}

	@Override
	public long Falloc32(int fldOcc, int fldLen) {
		return TuxedoWin32.INSTANCE.Falloc32(fldOcc, fldLen);
	}

	@Override
	public int Finit32(Pointer pBuf, int bufLen) {
		return TuxedoWin32.INSTANCE.Finit32(pBuf, bufLen);
	}

	@Override
	public int Fldid32(String name) {
		return TuxedoWin32.INSTANCE.Fldid32(name);
	}

	@Override
	public int Fchg32(Pointer pBuf, NativeLong fldid, int oc,
			ByReference value, long len) {
		return TuxedoWin32.INSTANCE.Fchg32(pBuf, fldid, oc, value, len);
	}

	@Override
	public int Fadd32(Pointer pBuf, NativeLong fldid, ByReference value,
			long len) {
		return TuxedoWin32.INSTANCE.Fadd32(pBuf, fldid, value, len);
	}

	@Override
	public int Fdel32(Pointer pBuf, NativeLong fldid, int oc) {
		return TuxedoWin32.INSTANCE.Fdel32(pBuf, fldid, oc);
	}

	@Override
	public int Fdelall32(Pointer pBuf, NativeLong fldid) {
		return TuxedoWin32.INSTANCE.Fdelall32(pBuf, fldid);
	}

	@Override
	public int Fsizeof32(Pointer pBuf) {
		return TuxedoWin32.INSTANCE.Fsizeof32(pBuf);
	}

	@Override
	public int Fget32(Pointer pBuf, NativeLong fldid, int oc, ByReference value, NativeLongByReference pLen) {
		return TuxedoWin32.INSTANCE.Fget32(pBuf, fldid, oc, value, pLen);
	}

	@Override
	public int Foccur32(Pointer pBuf, NativeLong fldid) {
		return TuxedoWin32.INSTANCE.Foccur32(pBuf, fldid);
	}

	@Override
	public int Fappend32(Pointer pBuf, NativeLong fldid, ByReference value, long len) {
		return TuxedoWin32.INSTANCE.Fappend32(pBuf, fldid, value, len);
	}

	@Override
	public int Fldtype32(NativeLong fldid) {
		return TuxedoWin32.INSTANCE.Fldtype32(fldid);
	}

	@Override
	public int getFerror32() {
		return TuxedoWin32.INSTANCE.getFerror32();
	}

	public String Fstrerror32(int errno) {
		return TuxedoWin32.INSTANCE.Fstrerror32(errno);
	}

	@Override
	public int Fnext32(Pointer pBuf, NativeLongByReference pFldid, NativeLongByReference pOc) {
		// Zeros fill the reserved arguments of the native Fnext32.
		return TuxedoWin32.INSTANCE.Fnext32(pBuf, pFldid, pOc, 0, 0);
	}

	@Override
	public int tpchkauth() {
		return TuxedoWin32.INSTANCE.tpchkauth();
	}

	@Override
	public long Flen32(Pointer fbfr, NativeLong fieldid, int oc) {
		return TuxedoWin32.INSTANCE.Flen32(fbfr, fieldid, oc);
	}

	@Override
	public Pointer Ffind32(Pointer fbfr, NativeLong fieldid, int oc, NativeLongByReference len) {
		// The returned pointer refers into fbfr itself, so later changes to the buffer can move
		// the data it points at.
		return TuxedoWin32.INSTANCE.Ffind32(fbfr, fieldid, oc, len);
	}
}
