/*
 * Runs one client round trip against a service using TuxedoEnv. It takes host and port from the
 * arguments or falls back to defaults, builds the environment, and fills four fields in the send
 * buffer. It traces that buffer and calls "TOUPPER", then traces the reply with a visitor that
 * labels every field. It prints each occurrence of four reply fields and frees the buffers.
 */
package com.solvodor.abs.tux;

import com.solvodor.abs.tux.core.IFMLTraceVisitor;

/**
 * @Description: tuxedo client测试用例
 */
public class TuxCliTest {
	
	/**
	 * Field identifiers written to the send buffer; FPut looks up each one's type at run time and
	 * parses the string values below to match it.
	 */
	private static final long ACCOUNT_ID = 33554542L;
	private static final long ACCT_TYPE = 67108976L;
	private static final long ADDRESS = 167772269L;
	private static final long AMOUNT = 100663413L;
	/**
	 * Field identifiers read back from the reply buffer, one value per occurrence index in the
	 * loop below.
	 */
	private static final long ACCOUNT_ID1 = 33554550L;
	private static final long ACCT_TYPE1 = 67108983L;
	private static final long ADDRESS1 = 167772289L;
	private static final long AMOUNT1 = 100663423L;
	public static void main(String[] args) {
		String host = args.length > 0 ? args[0] : "10.10.53.14";
		String port = args.length > 1 ? args[1] : "8998";
		System.setProperty("WsnAddr", "wsnaddr=//"+host+":"+port);
		System.setProperty("jna.library.path","C:\\Program Files (x86)\\tuxedo\\tuxedo11gR1\\bin");
		TuxedoEnv tuxEnv = TuxedoEnv.tuxedoInstallEnv(host,port);
		if(tuxEnv == null){
			System.err.println("创建tuxedo环境失败！");
			return;
		}
		System.out.println("TUXDIR:"+System.getenv("TUXDIR"));
		System.out.println("tpchkauth:"+tuxEnv.tpchkauth());
	
		tuxEnv.FPut(ACCOUNT_ID, 0, "9876588");
		tuxEnv.FPut(ACCT_TYPE,0, "b");
		tuxEnv.FPut(ADDRESS,0, "China Beijing Fengtai 201.");
		tuxEnv.FPut(AMOUNT,0, "2000.12");
		System.out.println("trace send buf---------->");
		tuxEnv.Ftrace(tuxEnv.getSendBuf(), null);
		// A failed call still frees both buffers before returning.
		if(!tuxEnv.PubCall("TOUPPER")){
			tuxEnv.close();
			return;
		}
		System.out.println("trace recv buf---------->");
		tuxEnv.Ftrace(tuxEnv.getRecvpBuf(), new IFMLTraceVisitor() {
			public String visit(long fldid) {
				return "gjh";
			}
		});
		
		// The occurrence count of ACCOUNT_ID1 bounds the loop; a -1 failure result makes the loop
		// body never run.
		int count = tuxEnv.FoccurIn(ACCOUNT_ID1);
		System.out.println("occur:"+count);
		for(int i=0;i<count;i++){
			String str = tuxEnv.FGet(ACCOUNT_ID1, i);
			System.out.println("ACCOUNT_ID1:"+str);
			str = tuxEnv.FGet(ACCT_TYPE1, i);
			System.out.println("ACCT_TYPE1:"+str);
			str = tuxEnv.FGet(ADDRESS1, i);
			System.out.println("ADDRESS1:"+str);
			str = tuxEnv.FGet(AMOUNT1, i);
			System.out.println("AMOUNT1:"+str);
		}
		tuxEnv.close();
	}
}
