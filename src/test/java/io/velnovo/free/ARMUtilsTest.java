/*
 * Checks ARMUtils' encoders against hand-assembled bytes: MOV.W with an immediate under 256 and
 * with a rotated constant, and hex parsing in either letter case.
 */
package io.velnovo.free;

import static org.junit.Assert.*;

import org.junit.Test;

public class ARMUtilsTest
{
	@Test
	public void movDotWEncodesPlainAndRotatedConstants()
	{
		// MOV.W r4, #100: F04F 0464
		assertArrayEquals(new byte[] { 0x4F, (byte) 0xF0, 0x64, 0x04 }, ARMUtils.MOVdotW((byte) 4, 100));
		// MOV.W r5, #260 = 0x82 ROR 31: F44F 7582
		assertArrayEquals(new byte[] { 0x4F, (byte) 0xF4, (byte) 0x82, 0x75 }, ARMUtils.MOVdotW((byte) 5, 260));
	}

	@Test
	public void hexToBytesReadsEachPair()
	{
		assertArrayEquals(new byte[] { 0x00, (byte) 0xBF, 0x7A }, ARMUtils.hexToBytes("00BF7a"));
	}
}
