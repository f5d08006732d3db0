/*
 * Chooses the OS-specific ITuxedoRef and points JNA at the Tuxedo libraries under the TUXDIR
 * environment variable before the native library is loaded.
 */
package com.solvodor.abs.tux.core;

import com.solvodor.abs.tux.impl.linux.TuxedoRefLinux;
import com.solvodor.abs.tux.impl.win32.TuxedoRefWin32;
import com.sun.jna.Platform;

import java.io.File;

/**
 * TuxedoRef产生工厂，通过工厂产生TuxedoRef
 *
 */
public class TuxedoRefFatory {
	
	/**
	 * 获取TuxedoRef 实现
	 * @return TuxedoRef 实现
	 */
	public static ITuxedoRef getTuxedoRef(){
		System.out.println("jna.library.path=" + System.getenv("TUXDIR") + File.separator + "bin");
		if(Platform.isWindows()){
			System.setProperty("jna.library.path", System.getenv("TUXDIR") + File.separator + "bin" );
			return new TuxedoRefWin32();
		}else if(Platform.isLinux()){
			System.setProperty("jna.library.path", System.getenv("TUXDIR") + File.separator + "lib" );
			return new TuxedoRefLinux();
		}
		// Any OS other than Windows or Linux gets null, so callers must check the result.
		return null;
	}
}
