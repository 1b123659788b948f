package com.egurkha.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EgUtilitiesTest {

	@Test
	void quotedArgumentAndBothStreams() {
		ArrayList out = EgUtilities.createInstance().getExecOutputLines("sh -c \"echo to out; echo to err >&2\"");
		assertEquals(Arrays.asList("to out"), out.get(0));
		assertEquals(Arrays.asList("to err"), out.get(1));
	}

	@Test
	void nullWhenTheCommandCannotStart() {
		assertNull(EgUtilities.createInstance().getExecOutputLines("/nonexistent/cmd.exe"));
	}
}
