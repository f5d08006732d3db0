/*
 * JNA mapping of the native Tuxedo ATMI and FML32 entry points. JNA matches each method to the
 * exported C function of the same name and converts arguments by their Java types, so renaming a
 * method or changing a parameter type changes which symbol is bound or how arguments are laid out.
 * The platform classes extend it with their own error-code accessors and bind it to the OS
 * library.
 */
package com.solvodor.abs.tux.core;

import com.sun.jna.Library;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface ITuxedo extends Library{

	public int tuxputenv(String value);
	public int tuxreadenv(String resource1, String reource2);
	
	public int tpinit(long pTPINFO);
	public int tpterm();
	
	public Pointer tpalloc(String type, String subType, long size);
	public long tprealloc(Pointer buf, long size);
	public void tpfree(Pointer buf);
	
	/**
	 * ppRespBuf and rlen are out parameters: the native call writes the response buffer address
	 * and its length back into them.
	 */
	public int tpcall(String svcname, Pointer pSendBuf, NativeLong slen, PointerByReference ppRespBuf, NativeLongByReference rlen, NativeLong flag);
	
	public int tpchkauth();
	
	public String tpstrerror(int terrno);
	
	public int userlog(String format, Object... args);
	
	public long Falloc32(int fldOcc, int fldLen);
	public int Finit32(Pointer pBuf, int bufLen);
	public int Fldid32(String name);
	public int Fchg32(Pointer pBuf, NativeLong fldid, int oc, ByReference value, long len);
	public int Fadd32(Pointer pBuf, NativeLong fldid, ByReference value, long len);
	public int Fdel32(Pointer pBuf, NativeLong fldid, int oc);
	public int Fdelall32(Pointer pBuf, NativeLong fldid);
	public int Fsizeof32(Pointer pBuf);
	public int Fget32(Pointer pBuf, NativeLong fldid, int oc, ByReference value, NativeLongByReference pLen);
	public int Foccur32(Pointer pBuf, NativeLong fldid);
	public int Fappend32(Pointer pBuf, NativeLong fldid, ByReference value, long len);
	public int Fldtype32(NativeLong fldid);
	/**
	 * The wrappers always pass 0 for both trailing reserved arguments.
	 */
	public int Fnext32(Pointer pBuf, NativeLongByReference pFldid, NativeLongByReference pOc, long reserved1, long reserved2);
	public long Flen32(Pointer fbfr, NativeLong fieldid, int oc);
	public Pointer Ffind32(Pointer fbfr, NativeLong fieldid, int oc, NativeLongByReference len); 
	
	/**
	 * Get FML error message
	 * @param Ferrno FML error code
	 * @return error message
	 */
	public String Fstrerror32(int Ferrno);
	
}
