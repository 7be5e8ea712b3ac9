package com.alrero.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LineCommandTest
{
	@Test
	public void anOptionWithAQuotedValueReachesTheCommandAsOneArgument() throws Exception
	{
		assumeFalse(PlatformFlags.isWindows);
		LineCommandResult result = LineCommand.run("printf %s --file=\"my dumps/a.sql\"", null, null);
		assertEquals(Arrays.asList("--file=my dumps/a.sql"), new ArrayList<String>(result.getOutputLines()));
	}

	@Test(timeout = 30000)
	public void aCommandNotWaitedForDoesNotHangOnItsOutput() throws Exception
	{
		assumeFalse(PlatformFlags.isWindows);
		LineCommand.run(new String[] { "sh", "-c", "seq 200000" }, null, null, false);
	}
}
