/*
 * Checks that Commands and Events map numbers to classes and back, including the fallbacks.
 * Classes without a number give -1, and unknown numbers build UnknownCommand or UnknownEvent. It
 * also checks that packets without data can still be turned into text.
 */
package mpp.dsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The number-to-class tables, read both ways as the TPI code reads them. */
class CommandsTest
{
	@Test
	void numbersAndClassesMapBothWays() throws Exception
	{
		assertEquals(336, Commands.getCommand(Commands.OperatingPropertiesRequest.class));
		assertEquals(-1, Commands.getCommand(Commands.InvalidCommand.class));
		assertTrue(Commands.newCommandInstance("0711*1") instanceof Commands.KeyStrokes);
		assertTrue(Commands.newCommandInstance("999") instanceof Commands.UnknownCommand);
		assertEquals(922, Events.getEvent(Events.InstallersCodeRequired.class));
		assertTrue(new Packet("60900130").getEventInstance() instanceof Events.ZoneOpen);
		// Differs from the previous packet only in its last two characters, and is expected to
		// give BadChecksumEvent instead of ZoneOpen.
		assertTrue(new Packet("60900131").getEventInstance() instanceof Events.BadChecksumEvent);
		assertTrue(Events.newEventInstance("998") instanceof Events.UnknownEvent);
		assertEquals("Keybus Busy General Busy (The requested partition is busy)",
				((Events.SystemError) Events.newEventInstance("502018")).getSystemError());
	}

	@Test
	void packetsWithoutDataStillDisplay()
	{
		// A command built with no data still displays, ending in Unknown.
		assertTrue(new Commands.TriggerPanicAlarm().toDisplayable().endsWith("Unknown"));
		assertEquals(0, new Status().getUserMap().length);
	}
}
