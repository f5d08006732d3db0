/*
 * Wraps a shared native Tuxedo binding to build FML32 request buffers, call a service and read the
 * reply. tuxedoInstallEnv sets the workstation address once per process and allocates a send and a
 * reply buffer; each instance owns that pair until close frees it. FPut writes typed values into
 * the send buffer, PubCall joins the application, calls the service and leaves, and the FGet and
 * Foccur methods read the buffers afterwards. Failures are reported by helpers that read the
 * native error number and write to userlog, standard output and an optional logger.
 */
package com.solvodor.abs.tux;

import com.solvodor.abs.tux.core.CharByReference;
import com.solvodor.abs.tux.core.IFMLTraceVisitor;
import com.solvodor.abs.tux.core.ITuxedoRef;
import com.solvodor.abs.tux.core.StringByReference;
import com.solvodor.abs.tux.core.TuxedoRefFatory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.ptr.ShortByReference;

import org.apache.log4j.Logger;

public class TuxedoEnv {
	
	/**
	 * Byte sizes requested from tpalloc for each new buffer; changing them affects only
	 * environments created afterwards.
	 */
	public static long SEND_BUF_SIZE = 1000000L;
	public static long RCV_BUF_SIZE = 1000000L;
	public static long BADFLDID = 0L;//坏域ID	
	/**
	 * Once true, later tuxedoInstallEnv calls skip tuxputenv and keep the address set by the first
	 * successful call.
	 */
	public static boolean TUXENV_INITED = false;
	/**
	 * Native binding shared by all instances and static helpers; created on the first
	 * tuxedoInstallEnv call.
	 */
	private static ITuxedoRef tuxedo;
	
	/**
	 * Optional; when null, the log helpers write only to userlog and standard output.
	 */
	private Logger logger;
	private Pointer sendBuf;
	private Pointer respBuf;
	
	
	private TuxedoEnv(Pointer sendBuf, Pointer respBuf){
		this.sendBuf = sendBuf;
		this.respBuf = respBuf; 
	}
	
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	
	public Pointer getSendBuf() {
		return sendBuf;
	}
	
	public Pointer getRecvpBuf() {
		return respBuf;
	}	


	/**
	 * Nulls both fields after freeing so a second close does not free the same buffers again.
	 */
	private void free(){
		if(sendBuf != null){
			tuxedo.tpfree(sendBuf);
		}
		if(respBuf != null){
			tuxedo.tpfree(respBuf);
		}
		sendBuf = null;
		respBuf = null;
	}
	
	
	public void close(){
		free();
	}
	
	/**
	 *	Description：判断客户端是否具备调用服务的权限 
	 */
	public int tpchkauth (){
		return tuxedo.tpchkauth();
	}
	
	
	/**
	 * Joins with tpinit, calls the service synchronously with sendBuf, and calls tpterm on both
	 * success and failure, so every call is a full join and leave cycle.
	 */
	public boolean  PubCall(String svcname){
		int ret = tuxedo.tpinit(0L);
		if(ret == -1){
			tperrlog("tpinit fail!");
			return false;
		}
		NativeLongByReference  pLen = new NativeLongByReference(new NativeLong(0));
		// The reply pointer is passed by reference so the native call can hand back a different
		// buffer than respBuf.
		PointerByReference pbr = new PointerByReference(respBuf);
		ret = tuxedo.tpcall(svcname, sendBuf, new NativeLong(0), pbr, pLen,new NativeLong(0));
		if(ret==-1){
			tperrlog("tpcall fail,svcname:"+svcname+"!");
			tuxedo.tpterm();
			return false;
		}
		tuxedo.tpterm();
		// Reads the pointer written back by tpcall; later FGet, FoccurIn and close then work on
		// that buffer.
		respBuf = pbr.getPointer().getPointer(0);
		return true;
	}
	
	
	
	/**
	 * Parses value to the field's type and writes occurrence occ into sendBuf with Fchg32, e.g. a
	 * long field given "9876588" stores 9876588. Null writes a zero-valued reference, a char field
	 * keeps only the first character, an unparsable number throws NumberFormatException, and an
	 * unknown type returns false without touching the buffer.
	 */
	public boolean FPut(long fldid ,int occ,String value ){
		int rlt = -1;
		int fldType = tuxedo.Fldtype32(new NativeLong(fldid));
		// 0:short 1:long 2:char 3:float 4:double 5:string 6:carray
		switch (fldType) {
		case ITuxedoRef.FLD_SHORT:
			ShortByReference sbr = value == null ? (new ShortByReference()):
				new ShortByReference(Short.parseShort(value ));
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ, sbr,0L);
			break;
		case ITuxedoRef.FLD_LONG:
			LongByReference lbr = value == null ? (new LongByReference()):
				new LongByReference(Long.parseLong(value));
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ, lbr,0L);
			break;
		case ITuxedoRef.FLD_CHAR:
			CharByReference cbr = value ==null? new CharByReference():
				 new CharByReference(value.charAt(0));
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ, cbr,0L);
			break;
		case ITuxedoRef.FLD_FLOAT:
			FloatByReference fbr = value == null ? new FloatByReference():
				new FloatByReference(Float.parseFloat(value ));
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ, fbr,0L);
			break;
		case ITuxedoRef.FLD_DOUBLE:
			DoubleByReference dbr = value == null ? new DoubleByReference():
				 new DoubleByReference(Double.parseDouble(value ));
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ, dbr,0L);
			break;
		case ITuxedoRef.FLD_STRING:
		case ITuxedoRef.FLD_CARRAY:
			StringByReference strbr = (value ==null ? new StringByReference():
				new StringByReference(value));
			// The length passed is the byte count of value in the platform default charset, or
			// zero for null.
			rlt = tuxedo.Fchg32(sendBuf, new NativeLong(fldid), occ,strbr,value == null ? 0L : value.getBytes().length);
			break;
		default:
			return false;
		}
		if(rlt==-1){
			Ferrlog("Fchg32 fail!fldid:"+fldid);
			return false;
		}
		return true;
	}
	
	/**
	 * String and carray fields are read in place through Ffind32; the other types are fetched with
	 * Fget32 into a typed reference and turned into text by concatenation. Unknown types and
	 * failed reads give null.
	 */
	public String FGet(Pointer buf,long fldid,int occ){
		String ret = null;
		int rlt = -1;ByReference ref;
		int fldType = tuxedo.Fldtype32(new NativeLong(fldid));
		switch (fldType) {
		case ITuxedoRef.FLD_SHORT:
			ref = new ShortByReference();
			break;
		case ITuxedoRef.FLD_LONG:
			ref = new LongByReference();
			break;
		case ITuxedoRef.FLD_CHAR:
			ref = new CharByReference();
			break;
		case ITuxedoRef.FLD_FLOAT:
			ref = new FloatByReference();
			break;
		case ITuxedoRef.FLD_DOUBLE:
			ref = new DoubleByReference();
			break;
		case ITuxedoRef.FLD_STRING:
			return FgetStr(buf, fldid, occ);
		case ITuxedoRef.FLD_CARRAY:
			byte[] carray = FgetCarray(buf,fldid,occ);
			// Bytes are decoded with the platform default charset.
			return carray == null ? null : new String(carray);
		default:
			return null;
		}
		NativeLong nl = new NativeLong();
		rlt = tuxedo.Fget32(buf, new NativeLong(fldid), occ, ref, new NativeLongByReference(nl));
		if(rlt == -1){
			Ferrlog("Fget32 fail!fldid:"+fldid);
			return null;
		}
		switch (fldType) {
		case ITuxedoRef.FLD_SHORT:
			ret = ((ShortByReference)ref).getValue()+"";
			break;
		case ITuxedoRef.FLD_LONG:
			ret = ((LongByReference)ref).getValue()+"";
			break;
		case ITuxedoRef.FLD_CHAR:
			ret = ((CharByReference)ref).getValue();
			break;
		case ITuxedoRef.FLD_FLOAT:
			ret = ((FloatByReference)ref).getValue()+"";
			break;
		case ITuxedoRef.FLD_DOUBLE:
			ret = ((DoubleByReference)ref).getValue()+"";
			break;
		case ITuxedoRef.FLD_STRING:
			ret = ((StringByReference)ref).getValue();
			break;
		default:
			return null;
		}
		return ret;
	}
		
	/**
	 * Logs the length through userlog on every call; on failure the -1 is logged as an error and
	 * returned unchanged.
	 */
	public long Flen(Pointer buf,long fldid,int occ){
		long count = tuxedo.Flen32(buf, new NativeLong(fldid), occ);
		userlog("%s", "Flen:("+fldid+")"+count);
		if ( count ==-1){
			Ferrlog("Flen32 fail!");
		}
		return count;
	}

	public String FGet(long fldid, int occ) {
		return FGet(respBuf, fldid, occ);
	}	
	
	/**
	 * Counts occurrences in the reply buffer; -1 on failure.
	 */
	public int FoccurIn(long fildid){
		int count = tuxedo.Foccur32(respBuf, new NativeLong(fildid));
		if(count==-1){
			Ferrlog("Foccur32 fail!");
		}
		return count;
	}	
	
	
	/**
	 * Same count, taken from the send buffer instead.
	 */
	public int FoccurOut(long fildid){
		int count = tuxedo.Foccur32(sendBuf, new NativeLong(fildid));
		if(count==-1){
			Ferrlog("Foccur32 fail!");
		}
		return count;
	}
	
	
	public boolean Fdel(Pointer fbfr, long fldid, int oc){
		int ret = tuxedo.Fdel32(fbfr, new NativeLong(fldid), oc);
		if (ret == -1){
			Ferrlog("Fdel32 fail!");
		}	
		return (ret != -1);
	}
		
	/**
	 * Returns BADFLDID after logging when the name is unknown.
	 */
	public long Fldid(String name){
		long fldid = tuxedo.Fldid32(name);
		if(fldid == BADFLDID){
			Ferrlog("Fldid32 fail!");
		}
		return fldid;
	}
	
	public boolean Fdelall(Pointer fbfr, long fldid){
		int ret = tuxedo.Fdelall32(fbfr, new NativeLong(fldid));
		if(ret == -1){
			Ferrlog("Fdelall32 fail!");
		}
		return (ret != -1);
	}	
	
	/**
	 * Walks every field occurrence with Fnext32, starting from FIRSTFLDID; the call advances
	 * pFldid and pFldoc in place and returns 0 at the end or -1 on error. Each value is read with
	 * FGet and logged with the visitor's label as prefix, which stays empty without a visitor.
	 */
	public void Ftrace(Pointer pBuf, IFMLTraceVisitor visitor){
		NativeLongByReference pFldid = new NativeLongByReference(new NativeLong(ITuxedoRef.FIRSTFLDID));
		NativeLongByReference pFldoc = new NativeLongByReference(new NativeLong(0));

		String vistorMsg = "";
		int ret = -1;
		while( true ){
			ret = tuxedo.Fnext32(pBuf, pFldid, pFldoc);
			if( ret == 0 ){
				return;
			}else if( ret == -1 ){
				Ferrlog("Fnext failed!");
				return;
			}else{
				long fldid = pFldid.getValue().longValue();
				int occ = pFldoc.getValue().intValue();
				String value = FGet(pBuf,fldid, occ);
				if (visitor != null){
					vistorMsg = visitor.visit(fldid);
				}
				Flog(vistorMsg+"->(Fldid="+fldid+")["+occ+"]="+value);
			}
		}
	}
	
	
	public int Fldtype(long fldid){
		return tuxedo.Fldtype32(new NativeLong(fldid));
	}	
	

	/**
	 * Reads the error number before logging, then also logs through the logger when one is set.
	 */
	public void tperrlog(String msg) {
		int errno = tuxedo.gettperrno();
		tperrorlog(msg);
		if (logger != null) {
			logger.error(msg + " errorno:" + errno + ", errmsg:" + tuxedo.tpstrerror(errno));
		}
	}
	
	public void Ferrlog(String msg) {
		int errno = tuxedo.getFerror32();
		Ferrorlog(msg);
		if (logger != null) {
			logger.error(msg + " errorno:" + errno + ", errmsg:" + tuxedo.Fstrerror32(errno));
		}
	}
	
	public void Flog(String msg) {
		userlog("%s", msg);
		if (logger != null) {
			logger.debug(msg);
		} else {
			System.out.println(msg);
		}
	}
	
	public static void userlog(String format, Object... args) {
		tuxedo.userlog(format, args);
	}
	
	public static int getFerror(){
		return tuxedo.getFerror32();
	}
	
	public static int gettperrno(){
		return tuxedo.gettperrno();
	}

	public static String Fstrerror(int errno) {
		return tuxedo.Fstrerror32(errno);
	}
	
	public static String tpstrerror(int errno) {
		return tuxedo.tpstrerror(errno);
	}
	
	/**
	 * Static form usable before any instance exists, as in tuxedoInstallEnv.
	 */
	static void Ferrorlog(String msg){
		int errno = tuxedo.getFerror32();
		userlog("%s", msg+", errorno:"+errno+", errmsg:"+ tuxedo.Fstrerror32(errno));
		System.out.println(msg+", errorno:"+errno+", errmsg:"+ tuxedo.Fstrerror32(errno));
		
	}

	static void tperrorlog(String msg){
		int errno = tuxedo.gettperrno();
		userlog("%s", msg+" errorno:"+errno+", errmsg:"+tuxedo.tpstrerror(errno));
		System.out.println(msg+" errorno:"+errno+", errmsg:"+tuxedo.tpstrerror(errno));
	}
	
	/**
	 * Reads the field value as a NUL-terminated string starting at the address Ffind32 returns.
	 */
	private String FgetStr(Pointer buf ,long fldid ,int occ){
		Pointer p = tuxedo.Ffind32(buf, new NativeLong(fldid), occ, new NativeLongByReference());
		if(p==null){
			Ferrlog("FgetStr Fail!fldid("+fldid+")["+occ+"]");
			return null;
		}
		return p.getString(0);
	}	
	
	private byte[] FgetCarray(Pointer buf ,long fldid ,int occ){
		NativeLongByReference plen = new NativeLongByReference();
		Pointer p = tuxedo.Ffind32(buf, new NativeLong(fldid), occ, plen);
		if(p==null){
			Ferrlog("FgetCarray Fail!");
			return null;
		}
		// Ffind32 writes the field length into plen, which bounds the byte copy.
		return p.getByteArray(0, plen.getPointer().getInt(0));
	}
	
	/**
	 * Once initialised, returns a new instance with its own buffer pair; the null address
	 * arguments are never used because the address is already set.
	 */
	public static TuxedoEnv getTuxedoEnv(){
		if(TUXENV_INITED){
			return tuxedoInstallEnv(null,null);
		}else{
			System.err.println("Tuxedo 环境未初始化，请通过方法TuxedoEnv.tuxedoInstallEnv获取实例！");
			return null;
		}
	}
	
	
	/**
	 * On any failure the buffers allocated so far are freed and null is returned, so a non-null
	 * result always owns two initialised buffers.
	 */
	public static TuxedoEnv tuxedoInstallEnv(String srvIP, String port){
		int ret = -1;
		if(tuxedo == null){
			tuxedo = TuxedoRefFatory.getTuxedoRef();
		}
		if(!TUXENV_INITED){
			System.out.println("设置Tuxedo环境：wsnaddr=//"+srvIP+":"+port);
			ret = tuxedo.tuxputenv("wsnaddr=//"+srvIP+":"+port);
			// A failed tuxputenv leaves TUXENV_INITED false, so the next call tries again.
			if(ret != 0) return null;
			TUXENV_INITED = true;
		}
		
		Pointer sendBuf = tuxedo.tpalloc("FML32", "" ,SEND_BUF_SIZE);
		if(sendBuf == null){
			tperrorlog("tpalloc sendBuf fail!");
			return null;
		}
		// Finit32 is given the size Fsizeof32 reports for the allocated buffer, not the requested
		// size.
		ret = tuxedo.Finit32(sendBuf, tuxedo.Fsizeof32(sendBuf));
		if(ret == -1){
			tuxedo.tpfree(sendBuf);
			Ferrorlog("Finit32 sendBuf fail!");
			return null;
		}
		Pointer respBuf = tuxedo.tpalloc("FML32", "", RCV_BUF_SIZE);
		if(respBuf == null){
			tuxedo.tpfree(sendBuf);
			tperrorlog("tpalloc recvBuf fail!");
			return null;
		}
		ret = tuxedo.Finit32(respBuf, tuxedo.Fsizeof32(respBuf));
		if(ret == -1){
			tuxedo.tpfree(sendBuf);
			tuxedo.tpfree(respBuf);
			Ferrorlog("Finit32 recvBuf fail!");
			return null;
		}
		return new TuxedoEnv(sendBuf,respBuf);
	}
	
}
