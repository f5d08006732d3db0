/*
 * Tests TuxedoEnv and the Linux binding behind it against the native library and a listener
 * process that runs once for the whole class. The static fields hold the listener, the port it
 * reports and a port nothing listens on, and every test shares them. Most tests first clear
 * TUXENV_INITED through install so that the address they pass is the one used. The stdout helper
 * captures what the code under test prints, so tests can assert on error reports and traces.
 */
package com.solvodor.abs.tux;

import static org.junit.Assert.*;

import com.solvodor.abs.tux.core.ITuxedoRef;
import com.solvodor.abs.tux.core.TuxedoRefFatory;
import com.solvodor.abs.tux.impl.linux.TuxedoRefLinux;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs TuxedoEnv and TuxCliTest against the stand-in library (TUXDIR, set by the build) and a
 * stand-in listener started at TPAPPAUTH on a free loopback port.
 */
public class TuxedoEnvTest {

	/**
	 * Field ids are built by fld from a type code and a number, and the type code is what picks
	 * the native value type. For example STRING = fld(5, 6) = (5 << 25) | 6 = 167772166, and LONG
	 * = fld(1, 2) = 33554434.
	 */
	private static final long SHORT = fld(0, 1), LONG = fld(1, 2), CHAR = fld(2, 3), FLOAT = fld(3, 4),
			DOUBLE = fld(4, 5), STRING = fld(5, 6), CARRAY = fld(6, 7);
	private static Process wsl;
	private static String port, deadPort;

	private static long fld(int type, int num) {
		return ((long) type << 25) | num;
	}

	@BeforeClass
	public static void startListener() throws Exception {
		// The listener is started with the TPAPPAUTH level as its argument, which is why the
		// tpchkauth tests expect that level back.
		wsl = new ProcessBuilder("stubs/tuxedo/bin/wsl", "0", "" + ITuxedoRef.TPAPPAUTH).start();
		String line = new BufferedReader(new InputStreamReader(wsl.getInputStream())).readLine();
		// Takes the text after the last colon of the listener's first output line as the port. A
		// line ending in ":40123" gives "40123".
		port = line.substring(line.lastIndexOf(':') + 1);
		// The system picks a free port for this socket, and try-with-resources closes it again, so
		// calls aimed at deadPort find no listener.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = "" + s.getLocalPort();
		}
	}

	@AfterClass
	public static void stopListener() {
		wsl.destroy();
	}

	private static TuxedoEnv install(String port) {
		// The flag is cleared here because once it is set, tuxedoInstallEnv ignores any new
		// address, as setUpOnceThenNewPairsAndCloseOnce shows.
		TuxedoEnv.TUXENV_INITED = false;
		return TuxedoEnv.tuxedoInstallEnv("127.0.0.1", port);
	}

	private static String stdout(Runnable r) {
		// System.out is restored in finally so that a failing assertion inside r cannot leave
		// later output redirected. The autoflush stream makes sure every printed line reaches the
		// buffer.
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return b.toString();
	}

	@Test
	public void cliProgramCallsToupperAndTracesBothBuffers() {
		// TuxCliTest.main installs the environment itself, so only the flag is reset here.
		TuxedoEnv.TUXENV_INITED = false;
		String out = stdout(() -> TuxCliTest.main(new String[] { "127.0.0.1", port }));
		assertTrue(out, out.contains("tpchkauth:2"));
		assertTrue(out, out.contains("\n->(Fldid=167772269)[0]=China Beijing Fengtai 201."));
		assertTrue(out, out.contains("gjh->(Fldid=167772269)[0]=CHINA BEIJING FENGTAI 201."));
		assertTrue(out, out.contains("gjh->(Fldid=67108976)[0]=B"));
		assertTrue(out, out.contains("gjh->(Fldid=33554542)[0]=9876588"));
		assertTrue(out, out.endsWith("occur:0\n"));
	}

	@Test
	public void setUpOnceThenNewPairsAndCloseOnce() {
		TuxedoEnv.TUXENV_INITED = false;
		// getTuxedoEnv returns null until an install has run. After that, each call gives a
		// TuxedoEnv with its own send and reply buffers.
		assertNull(TuxedoEnv.getTuxedoEnv());
		TuxedoEnv env = install(port);
		TuxedoEnv other = TuxedoEnv.getTuxedoEnv();
		assertNotNull(other.getSendBuf());
		assertNotEquals(env.getSendBuf(), other.getSendBuf());
		assertNotEquals(env.getRecvpBuf(), other.getRecvpBuf());
		// the address of a later call is ignored
		TuxedoEnv later = TuxedoEnv.tuxedoInstallEnv("127.0.0.1", deadPort);
		assertEquals(ITuxedoRef.TPAPPAUTH, later.tpchkauth());
		env.close();
		assertNull(env.getSendBuf());
		assertNull(env.getRecvpBuf());
		// Calling close a second time on the same object is expected to pass without error.
		env.close();
		other.close();
		later.close();
	}

	@Test
	public void tpchkauthGivesTheListenersLevelOrMinusOne() {
		TuxedoEnv env = install(port);
		assertEquals(ITuxedoRef.TPAPPAUTH, env.tpchkauth());
		env.close();
		env = install(deadPort);
		assertEquals(-1, env.tpchkauth());
		assertNotEquals(0, TuxedoEnv.gettperrno());
		env.close();
	}

	@Test
	public void putEveryTypeNullAsZeroAndNoUnknownType() {
		TuxedoEnv env = install(port);
		Pointer buf = env.getSendBuf();
		long[] ids = { SHORT, LONG, CHAR, FLOAT, DOUBLE, STRING, CARRAY };
		String[] values = { "12", "9876588", "b", "2000.12", "3.5", "abc", "xyz" };
		// A null value stores the zero of the field's type, and these are the strings FGet gives
		// back for it. CHAR reads back as the NUL character, and STRING and CARRAY read back as
		// empty.
		String[] zeros = { "0", "0", "\0", "0.0", "0.0", "", "" };
		for (int i = 0; i < ids.length; i++) {
			assertTrue(env.FPut(ids[i], 0, values[i]));
			assertTrue(env.FPut(ids[i], 1, null));
			assertEquals(values[i], env.FGet(buf, ids[i], 0));
			assertEquals(zeros[i], env.FGet(buf, ids[i], 1));
		}
		// Putting occurrence 0 again overwrites it rather than adding one, so the count stays at
		// 2.
		assertTrue(env.FPut(STRING, 0, "changed"));
		assertEquals("changed", env.FGet(buf, STRING, 0));
		assertEquals(2, env.FoccurOut(STRING));
		// Type code 7 matches none of the seven types, so FPut refuses it and FGet returns null.
		assertFalse(env.FPut(fld(7, 1), 0, "x"));
		assertNull(env.FGet(buf, fld(7, 1), 0));
		env.close();
	}

	@Test
	public void callServiceOrFailWithTheErrorLogged() {
		TuxedoEnv env = install(port);
		env.FPut(STRING, 0, "abc");
		env.FPut(CARRAY, 0, "xyz");
		env.FPut(LONG, 0, "42");
		assertTrue(env.PubCall("TOUPPER"));
		assertEquals("ABC", env.FGet(STRING, 0));
		assertEquals("XYZ", env.FGet(CARRAY, 0));
		assertEquals("42", env.FGet(LONG, 0));
		// The receive size is only in force while small is created, and it is restored before
		// anything else uses it. The 5000-byte reply still comes back whole into the 64-byte
		// receive buffer.
		TuxedoEnv.RCV_BUF_SIZE = 64;
		TuxedoEnv small = TuxedoEnv.getTuxedoEnv();
		TuxedoEnv.RCV_BUF_SIZE = 1000000L;
		small.FPut(STRING, 0, "a".repeat(5000));
		assertTrue(small.PubCall("TOUPPER"));
		assertEquals("A".repeat(5000), small.FGet(STRING, 0));
		small.close();
		String out = stdout(() -> assertFalse(env.PubCall("NOSUCH")));
		assertTrue(out, out.contains("tpcall fail,svcname:NOSUCH!") && out.contains("TPENOENT"));
		env.close();
		TuxedoEnv dead = install(deadPort);
		out = stdout(() -> assertFalse(dead.PubCall("TOUPPER")));
		assertTrue(out, out.contains("tpinit fail!") && out.contains("TPESYSTEM"));
		dead.close();
	}

	@Test
	public void readLengthsTypesAndMissingOccurrences() {
		TuxedoEnv env = install(port);
		env.FPut(STRING, 0, "abc");
		env.FPut(CARRAY, 0, "wxyz");
		env.FPut(DOUBLE, 0, "1.25");
		assertTrue(env.PubCall("TOUPPER"));
		assertEquals("WXYZ", env.FGet(CARRAY, 0));
		assertEquals("1.25", env.FGet(env.getRecvpBuf(), DOUBLE, 0));
		// The reply's "ABC" has length 4 because an FLD_STRING length counts its NUL terminator.
		// "wxyz" as FLD_CARRAY also has length 4, with no terminator.
		assertEquals(4, env.Flen(env.getRecvpBuf(), STRING, 0));
		assertEquals(4, env.Flen(env.getSendBuf(), CARRAY, 0));
		assertEquals(ITuxedoRef.FLD_CARRAY, env.Fldtype(CARRAY));
		// The FGet form without a buffer reads the reply buffer. Occurrence 1 was never put, so it
		// gives null, and Flen gives -1.
		assertNull(env.FGet(DOUBLE, 1));
		assertNull(env.FGet(STRING, 1));
		assertNull(env.FGet(CARRAY, 1));
		assertEquals(-1, env.Flen(env.getSendBuf(), STRING, 1));
		env.close();
	}

	@Test
	public void countOccurrencesInEitherBuffer() {
		TuxedoEnv env = install(port);
		env.FPut(LONG, 0, "1");
		env.FPut(LONG, 1, "2");
		assertEquals(2, env.FoccurOut(LONG));
		// FoccurOut counts the send buffer and FoccurIn counts the reply. The reply stays empty
		// until a PubCall succeeds.
		assertEquals(0, env.FoccurIn(LONG));
		assertTrue(env.PubCall("TOUPPER"));
		assertEquals(2, env.FoccurIn(LONG));
		assertEquals(0, env.FoccurOut(SHORT));
		env.close();
	}

	@Test
	public void deleteOneOccurrenceOrAll() {
		TuxedoEnv env = install(port);
		Pointer buf = env.getSendBuf();
		env.FPut(STRING, 0, "a");
		env.FPut(STRING, 1, "b");
		env.FPut(STRING, 2, "c");
		// Deleting occurrence 0 shifts "b" and "c" down one place. Deleting occurrence 5 fails
		// because it does not exist, and Fdelall fails once nothing of the field is left.
		assertTrue(env.Fdel(buf, STRING, 0));
		assertEquals("b", env.FGet(buf, STRING, 0));
		assertEquals(2, env.FoccurOut(STRING));
		assertFalse(env.Fdel(buf, STRING, 5));
		assertTrue(env.Fdelall(buf, STRING));
		assertEquals(0, env.FoccurOut(STRING));
		assertFalse(env.Fdelall(buf, STRING));
		env.close();
	}

	@Test
	public void fieldIdsFromTheFieldTables() {
		TuxedoEnv env = install(port);
		// Field names are resolved through the field tables the environment points to. An unknown
		// name gives BADFLDID.
		assertEquals(167772269L, env.Fldid("ADDRESS"));
		assertEquals(100663423L, env.Fldid("AMOUNT1"));
		assertEquals(TuxedoEnv.BADFLDID, env.Fldid("NO_SUCH_FIELD"));
		env.close();
	}

	@Test
	public void traceEachOccurrenceInFieldOrder() {
		TuxedoEnv env = install(port);
		env.FPut(STRING, 0, "x");
		env.FPut(STRING, 1, "y");
		env.FPut(LONG, 0, "7");
		String out = stdout(() -> env.Ftrace(env.getSendBuf(), null));
		// With no name function, the trace lists fields in ascending id order, so LONG (33554434)
		// comes before STRING (167772166). Occurrences are listed in index order.
		assertEquals("->(Fldid=" + LONG + ")[0]=7\n->(Fldid=" + STRING + ")[0]=x\n->(Fldid=" + STRING + ")[1]=y\n", out);
		out = stdout(() -> env.Ftrace(env.getSendBuf(), fldid -> "F" + fldid));
		// A name function's result is printed in front of each trace line.
		assertTrue(out, out.startsWith("F" + LONG + "->(Fldid=" + LONG + ")[0]=7\n"));
		env.close();
	}

	@Test
	public void errorsGoToTheUserLogStdoutAndLogger() throws Exception {
		TuxedoEnv env = install(port);
		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger("tux");
		logger.setLevel(Level.DEBUG);
		logger.addAppender(new WriterAppender(new SimpleLayout(), log));
		env.setLogger(logger);
		String out = stdout(() -> {
			// Reading occurrence 3, which was never put, fails. The failure goes to stdout with
			// Ferror's number and text, to the logger at ERROR, and to the user log.
			assertNull(env.FGet(env.getSendBuf(), LONG, 3));
			env.Flog("flog message");
		});
		int ferror = TuxedoEnv.getFerror();
		assertNotEquals(0, ferror);
		String fail = "Fget32 fail!fldid:" + LONG;
		assertTrue(out, out.contains(fail + ", errorno:" + ferror + ", errmsg:" + TuxedoEnv.Fstrerror(ferror)));
		// Flog writes to the logger at DEBUG and to the user log, but never to stdout.
		assertFalse(out, out.contains("flog message"));
		assertTrue(log.toString(), log.toString().contains("ERROR - " + fail + " errorno:" + ferror));
		assertTrue(log.toString(), log.toString().contains("DEBUG - flog message"));
		assertFalse(env.PubCall("NOSUCH"));
		int tperrno = TuxedoEnv.gettperrno();
		assertTrue(log.toString(), log.toString().contains("errorno:" + tperrno + ", errmsg:" + TuxedoEnv.tpstrerror(tperrno)));
		TuxedoEnv.userlog("%s-%s", "user", "log");
		// The user log file is named ULOGPFX plus "." plus today's date in MMddyy form.
		String ulog = new String(Files.readAllBytes(new File(System.getenv("ULOGPFX") + "."
				+ new SimpleDateFormat("MMddyy").format(new Date())).toPath()));
		assertTrue(ulog.contains(": user-log\n"));
		assertTrue(ulog.contains(": flog message\n"));
		assertTrue(ulog.contains(": " + fail + ", errorno:" + ferror));
		env.close();
	}

	@Test
	public void linuxBindingReachesTheMembersTuxedoEnvLeavesOut() throws Exception {
		ITuxedoRef ref = TuxedoRefFatory.getTuxedoRef();
		assertTrue(ref instanceof TuxedoRefLinux);
		File envFile = File.createTempFile("tuxenv", ".env");
		envFile.deleteOnExit();
		// The file has a global wsnaddr aimed at deadPort and an [app] section aimed at the live
		// port. The tpchkauth result shows that reading section "app" makes its value override the
		// global one.
		Files.write(envFile.toPath(), ("wsnaddr=//127.0.0.1:" + deadPort + "\n[app]\nwsnaddr=//127.0.0.1:" + port
				+ "\n[other]\nwsnaddr=//127.0.0.1:" + deadPort + "\n").getBytes());
		assertEquals(0, ref.tuxreadenv(envFile.getPath(), "app"));
		assertEquals(ITuxedoRef.TPAPPAUTH, ref.tpchkauth());
		Pointer buf = new Pointer(ref.Falloc32(4, 16));
		NativeLong id = new NativeLong(LONG);
		assertEquals(1, ref.Fadd32(buf, id, new LongByReference(5), 0));
		assertEquals(1, ref.Fappend32(buf, id, new LongByReference(6), 0));
		assertEquals(2, ref.Foccur32(buf, id));
		int size = ref.Fsizeof32(buf);
		// tprealloc can move the buffer, so the pointer is replaced with the one it returns.
		// Doubling the size keeps both occurrences.
		buf = new Pointer(ref.tprealloc(buf, size * 2));
		assertEquals(size * 2, ref.Fsizeof32(buf));
		assertEquals(2, ref.Foccur32(buf, id));
		ref.tpfree(buf);
	}
}
