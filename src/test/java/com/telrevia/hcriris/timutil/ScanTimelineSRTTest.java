package com.telrevia.hcriris.timutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.idl.javaidl.JIDLArray;
import com.idl.javaidl.JIDLObject;
import com.telrevia.DBInst;
import com.telrevia.Jobs;
import com.telrevia.LocalWeb;
import com.telrevia.idlutil.IDL_API;
import fetching.TableFiles;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ScanTimelineSRTTest
{
	/**
	 * ScanTimelineSRT as its user runs it, in an IDL session whose iris_pzt2xy gives (0.5, -1) and
	 * iris_wedge2solar_tl gives (-301, 205): the answers IDL would compute are set on the stand-in
	 * bridge first.
	 */
	public static class WithIdlAnswers
	{
		public static void main(String[] args)
		{
			JIDLObject idl = IDL_API.getNamedBridge("timelinepointer");
			idl.setIDLVariable("aa", new JIDLArray(new double[] {0.5, -1}));
			idl.setIDLVariable("bb", new JIDLArray(new float[] {-301, 205}));
			ScanTimelineSRT.main(args);
		}
	}

	/** A slew to (-300.5, 199), an OBS with three PZT pointings 5 minutes apart, then a slew with no PZT after it. */
	static String timeline(String day, int thirdPztA)
	{
		return day + ":08:00:00 CMD I_SQ_SET_REG REG_ID=OWT_ID, REG_VALUE1=205, REG_VALUE2=0\n"
				+ day + ":08:10:00 CMD I_EVENT_MESSAGE MSG=\"SLEW_-300.5_199\"\n"
				+ day + ":08:10:05 CMD I_SLEW WM1=120, WM2=45\n"
				+ day + ":08:15:00 CMD I_SQ_START TABLE_ID=3620258102, REPEAT=1\n"
				+ day + ":08:15:01 CMD I_PZT_SRT PZTA=100, PZTB=-50, PZTC=25\n"
				+ day + ":08:20:00 CMD I_PZT_SRT PZTA=110, PZTB=-40, PZTC=25\n"
				+ day + ":08:25:00 CMD I_PZT_SRT PZTA=" + thirdPztA + ", PZTB=-30, PZTC=25\n"
				+ day + ":08:30:00 CMD I_SQ_SET_FW FW_POS=1 // After OBS. Put filter wheel in safe position\n"
				+ day + ":09:00:00 CMD I_EVENT_MESSAGE MSG=\"SLEW_500_-100\"\n"
				+ day + ":09:00:05 CMD I_SLEW WM1=80, WM2=30\n";
	}

	/** The cron job with the plan server on LocalWeb, stubs/bin first on the PATH and mail into mbox. */
	static String cron(LocalWeb web, File mbox) throws Exception
	{
		File hostsFile = new File(web.root, "hosts");
		Files.writeString(hostsFile.toPath(), "127.0.0.1 localhost\n127.0.0.1 planserver.example\n");
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Djdk.net.hosts.file=" + hostsFile,
				"-Djavax.net.ssl.trustStore=" + new File(web.root, "keystore.p12"), "-Djavax.net.ssl.trustStorePassword=changeit",
				"-D" + DBInst.DB_URL_PROPERTY + "=" + DBInst.dbURL(null), "-cp", System.getProperty("java.class.path"),
				WithIdlAnswers.class.getName(), "cron"));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
		pb.environment().put("MAIL", mbox.getPath());
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	void cronScanFixesPlannedPointingAndMailsReportThenWarnsOnBadPzt() throws Exception
	{
		String dir = ScanTimelineSRT.SCANDIR;
		File madeDir = TableFiles.newTop(dir);
		File madeHome = TableFiles.newTop("/home/obsuser");
		File seen = new File(ScanTimelineSRT.FILES_SEEN_FILE);
		File mbox = File.createTempFile("mbox", "");
		try (LocalWeb web = new LocalWeb("planserver.example"); Connection c = Jobs.db(); Statement s = c.createStatement())
		{
			// one reply for both questions (the server is told apart by path only): default gt
			// offsets in fields 2-3, and the OBS metadata with CRS vertical offsets -4 and 14
			web.put("planserver.example", "/iris_science/irissciapp/irisplantoolserver",
					"x**OBS 3620258102**103**-82**4**5**6**7**8**9**10**-60**60**-30**30**0**-4**14**-80**80**-90**90\n");
			s.executeUpdate("insert into pbzeror values ('2021-12-02 00:00:00', 4.5, 0.85, 975.3), ('2021-12-03 00:00:00', 4.1, 0.73, 975.4)");
			s.executeUpdate("insert into voevents (\"eventId\", instrument, role, \"startTime\", \"xCen\", \"yCen\", pointing_cont) "
					+ "values ('ivo://test/srt_plan_1', 'IRIS', 'prediction', '2021-12-02 08:25:00', -290, 210, 'old.png')");
			new File(dir).mkdirs();
			new File("/home/obsuser").mkdirs();
			Files.writeString(seen.toPath(), "");
			Files.writeString(new File(dir, "IRIS_science_timeline_20211202.V00.txt").toPath(), timeline("2021:336", 120));

			String out = cron(web, mbox);

			// the third pointing (IDL wedge + PZT - CRS offset 5) replaces the planned pointing
			ResultSet rs = s.executeQuery("select \"xCen\", \"yCen\", pointing_cont from voevents where \"eventId\" = 'ivo://test/srt_plan_1'");
			rs.next();
			assertEquals(-300.5, rs.getDouble(1), 1e-6, out);
			assertEquals(199, rs.getDouble(2), 1e-6);
			assertNull(rs.getString(3));
			String mail = Files.readString(mbox.toPath());
			assertTrue(mail.contains("To: second.reviewer@mail.example\nSubject: ScanSRTReport\n"), mail);
			assertTrue(mail.contains("slew without following PZT at 2021-12-02 09:00:05 UTC"), mail);
			assertEquals("IRIS_science_timeline_20211202.V00.txt\n", Files.readString(seen.toPath()));

			// the next timeline has a PZT value beyond 2200: the report is a warning, also to the alerts list
			Files.writeString(new File(dir, "IRIS_science_timeline_20211203.V00.txt").toPath(), timeline("2021:337", 2500));
			out = cron(web, mbox);
			assertTrue(out.contains("BAD PZT value of 2500"), out);
			mail = Files.readString(mbox.toPath());
			assertTrue(mail.contains("To: alerts@team.example\nSubject: ScanSRT_WARN\n"), mail);
			assertTrue(mail.contains("To: oncall.backup@mail.example\nSubject: ScanSRT_WARN\n"), mail);
			assertTrue(mail.contains("Heads up on SRT check irregularity"), mail);
			assertTrue(Files.readString(seen.toPath()).endsWith("IRIS_science_timeline_20211203.V00.txt\n"));
		} finally
		{
			try (Connection c = Jobs.db(); Statement s = c.createStatement())
			{
				s.executeUpdate("delete from voevents where \"eventId\" = 'ivo://test/srt_plan_1'");
				s.executeUpdate("delete from pbzeror where date between '2021-12-02' and '2021-12-03'");
			}
			seen.delete();
			TableFiles.removeMade(madeDir, dir);
			new File("/home/obsuser/srtEmail.txt").delete();
			new File("/home/obsuser/srtJustWarn.txt").delete();
			TableFiles.removeMade(madeHome, "/home/obsuser");
			mbox.delete();
		}
	}
}
