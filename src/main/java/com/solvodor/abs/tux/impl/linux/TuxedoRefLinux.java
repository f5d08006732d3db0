/*
 * Linux binding of ITuxedoRef: each method forwards unchanged to a JNA proxy of the native library
 * "tux", found through the jna.library.path that the factory sets to TUXDIR/lib. The proxy is
 * created once, when the nested interface's INSTANCE is first touched, and every instance of this
 * class shares it. The library offers no direct getters for the error codes. gettperrno and
 * getFerror32 therefore call native functions that return the address of the error variable and
 * read an int there. Fnext32 fills the two reserved native arguments with zero.
 */
package com.solvodor.abs.tux.impl.linux;

import com.solvodor.abs.tux.core.ITuxedo;
import com.solvodor.abs.tux.core.ITuxedoRef;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public class TuxedoRefLinux implements ITuxedoRef {

	private interface TuxedoLinux extends ITuxedo {
		/**
		 * JNA resolves the name as libtux.so. If the library cannot be found, initializing this
		 * interface fails, so the first method called throws and later calls fail as well.
		 */
		TuxedoLinux INSTANCE = Native.loadLibrary("tux", TuxedoLinux.class);
		// error codes are read through the addresses of the native thread-local variables
		Pointer _tmget_tperrno_addr();
		Pointer _Fget_Ferror_addr32();
	}


	@Override
	public long Flen32(Pointer fbfr, NativeLong fieldid, int oc) {
		return TuxedoLinux.INSTANCE.Flen32(fbfr, fieldid, oc);
	}

	@Override
	public int tuxputenv(String kv) {
		return TuxedoLinux.INSTANCE.tuxputenv(kv);
	}

	@Override
	public int tuxreadenv(String file, String lable) {
		return TuxedoLinux.INSTANCE.tuxreadenv(file, lable);
	}

	@Override
	public int tpinit(long pTPINFO) {
		return TuxedoLinux.INSTANCE.tpinit(pTPINFO);
	}

	@Override
	public int tpterm() {
		return TuxedoLinux.INSTANCE.tpterm();
	}

	@Override
	public Pointer tpalloc(String type, String subType, long size) {
		return TuxedoLinux.INSTANCE.tpalloc(type, subType, size);
	}

	@Override
	public long tprealloc(Pointer pBuf, long size) {
		return TuxedoLinux.INSTANCE.tprealloc(pBuf, size);
	}

	@Override
	public void tpfree(Pointer pBuf) {
		TuxedoLinux.INSTANCE.tpfree(pBuf);
	}

	@Override
	public int tpcall(String svcname, Pointer pSendBuf, NativeLong slen,
			PointerByReference ppRespBuf, NativeLongByReference rlen, NativeLong flag) {
		return TuxedoLinux.INSTANCE.tpcall(svcname, pSendBuf, slen, ppRespBuf, rlen, flag);
	}

	@Override
	public int gettperrno() {
		// The address belongs to the calling thread's error variable, so read it on the same
		// thread, before another ATMI call overwrites the value.
		Pointer p = TuxedoLinux.INSTANCE._tmget_tperrno_addr();
		// Reads a 4-byte int at offset 0 of the returned address.
		return p.getInt(0);
	}

	@Override
	public String tpstrerror(int terrno) {
		return TuxedoLinux.INSTANCE.tpstrerror(terrno);
	}

	@Override
	public int userlog(String format, Object... args) {
		// The Object array is passed on as the C variable arguments of the native userlog, so its
		// elements must be types JNA can convert.
		return TuxedoLinux.INSTANCE.userlog(format, args);
	}

	@Override
	public long Falloc32(int fldOcc, int fldLen) {
		return TuxedoLinux.INSTANCE.Falloc32(fldOcc, fldLen);
	}

	@Override
	public int Finit32(Pointer pBuf, int bufLen) {
		return TuxedoLinux.INSTANCE.Finit32(pBuf, bufLen);
	}

	@Override
	public int Fldid32(String name) {
		return TuxedoLinux.INSTANCE.Fldid32(name);
	}

	@Override
	public int Fchg32(Pointer pBuf, NativeLong fldid, int oc,
			ByReference value, long len) {
		return TuxedoLinux.INSTANCE.Fchg32(pBuf, fldid, oc, value, len);
	}

	@Override
	public int Fadd32(Pointer pBuf, NativeLong fldid, ByReference value,
			long len) {
		return TuxedoLinux.INSTANCE.Fadd32(pBuf, fldid, value, len);
	}

	@Override
	public int Fdel32(Pointer pBuf, NativeLong fldid, int oc) {
		return TuxedoLinux.INSTANCE.Fdel32(pBuf, fldid, oc);
	}

	@Override
	public int Fdelall32(Pointer pBuf, NativeLong fldid) {
		return TuxedoLinux.INSTANCE.Fdelall32(pBuf, fldid);
	}

	/**
	 * Returns a pointer into fbfr at the value itself, not a copy, and writes the value's length
	 * into len.
	 */
	public Pointer Ffind32(Pointer fbfr, NativeLong fieldid, int oc, NativeLongByReference len){
		return TuxedoLinux.INSTANCE.Ffind32(fbfr, fieldid, oc, len);
	}

	@Override
	public int Fsizeof32(Pointer pBuf) {
		return TuxedoLinux.INSTANCE.Fsizeof32(pBuf);
	}

	@Override
	public int Fget32(Pointer pBuf, NativeLong fldid, int oc,
			ByReference value, NativeLongByReference pLen) {
		// pLen carries the capacity of value on input and receives the number of bytes copied on
		// return.
		return TuxedoLinux.INSTANCE.Fget32(pBuf, fldid, oc, value, pLen);
	}

	@Override
	public int Foccur32(Pointer pBuf, NativeLong fldid) {
		return TuxedoLinux.INSTANCE.Foccur32(pBuf, fldid);
	}

	@Override
	public int Fappend32(Pointer pBuf, NativeLong fldid,
			ByReference value, long len) {
		return TuxedoLinux.INSTANCE.Fappend32(pBuf, fldid, value, len);
	}

	@Override
	public int Fldtype32(NativeLong fldid) {
		return TuxedoLinux.INSTANCE.Fldtype32(fldid);
	}

	@Override
	public int getFerror32() {
		Pointer p = TuxedoLinux.INSTANCE._Fget_Ferror_addr32();
		return p.getInt(0);
	}

	@Override
	public String Fstrerror32(int errno) {
		return TuxedoLinux.INSTANCE.Fstrerror32(errno);
	}

	@Override
	public int Fnext32(Pointer pBuf, NativeLongByReference pFldid, NativeLongByReference pOc) {
		// Zeros fill the two reserved arguments the native signature declares.
		return TuxedoLinux.INSTANCE.Fnext32(pBuf, pFldid, pOc, 0, 0);
	}

	@Override
	public int tpchkauth() {
		return TuxedoLinux.INSTANCE.tpchkauth();
	}
}
