package com.egurkha.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EgUtilitiesTest {

	@Test
	void quotedArgumentAndBothStreams() {
		// The quoted part must reach sh as one argument. The result holds stdout lines first, then
		// stderr lines.
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("sh -c \"echo to out; echo to err >&2\"");
		assertEquals(Arrays.asList("to out"), out.get(0));
		assertEquals(Arrays.asList("to err"), out.get(1));
	}

	@Test
	void errorInTheSecondListWhenTheCommandCannotStart() {
		// A command that cannot start throws nothing. The stdout list is empty, and the error
		// message naming the command is the first stderr line.
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("/nonexistent/cmd.exe");
		assertEquals(new ArrayList(), out.get(0));
		assertTrue(((String) ((ArrayList) out.get(1)).get(0)).contains("/nonexistent/cmd.exe"));
	}
}
