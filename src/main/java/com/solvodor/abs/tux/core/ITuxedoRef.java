/*
 * Platform-neutral view of the Tuxedo calls, obtained from TuxedoRefFatory and implemented once
 * per OS. It mirrors ITuxedo but adds gettperrno and getFerror32, because each platform reads the
 * last error code differently. It also drops Fnext32's reserved arguments. The constants are
 * compared against native results: FLD_* against Fldtype32, FIRSTFLDID to seed Fnext32, and the
 * auth flags against tpchkauth.
 */
package com.solvodor.abs.tux.core;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

public interface ITuxedoRef {
	
	//field type code
	public final int FLD_SHORT	=  0;
	public final int FLD_LONG	=  1;
	public final int FLD_CHAR	=  2;
	public final int FLD_FLOAT	=  3;
	public final int FLD_DOUBLE	=  4;
	public final int FLD_STRING	=  5;
	public final int FLD_CARRAY	=  6;
	
	//TAG: FML begin field
	public final long FIRSTFLDID = (0);    
	
	//auth flag
	public final static int	TPNOAUTH	= 0;
	public final static int TPSYSAUTH	= 1;
	public final static int TPAPPAUTH	= 2;
	
	public int tuxputenv(String value);
	public int tuxreadenv(String resource1, String reource2);
	
	public int tpinit(long pTPINFO);
	public int tpterm();
	
	public Pointer tpalloc(String type, String subType, long size);
	public long tprealloc(Pointer buf, long size);
	public void tpfree(Pointer buf);
	
	/**
	 * Returns one of TPNOAUTH, TPSYSAUTH or TPAPPAUTH, or -1 on failure.
	 */
	public int tpchkauth();
	
	public int tpcall(String svcname, Pointer pSendBuf, NativeLong slen, PointerByReference ppRespBuf, NativeLongByReference rlen, NativeLong flag);
	
	/**
	 * Read this right after a failed ATMI call on the same thread, then pass the value to
	 * tpstrerror for its text.
	 */
	public int gettperrno();
	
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
	 * Set pFldid to FIRSTFLDID before the first call. Each call writes the next field id and
	 * occurrence into the two references and returns 0 once no field is left.
	 */
	public int Fnext32(Pointer pBuf, NativeLongByReference pFldid, NativeLongByReference pOc);
	public long Flen32(Pointer fbfr, NativeLong fieldid, int oc);
	public Pointer Ffind32(Pointer fbfr, NativeLong fieldid, int oc, NativeLongByReference len);
	
	/**
	 * Get FML error code
	 * @return FML error code
	 */
	public int getFerror32();
	
	/**
	 * Get FML error message
	 * @param Ferrno FML error code
	 * @return error message
	 */
	public String Fstrerror32(int Ferrno);
}
