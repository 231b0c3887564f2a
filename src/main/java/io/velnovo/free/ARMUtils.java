package io.velnovo.free;

public class ARMUtils
{
	public static byte[] hexToBytes(String hex)
	{
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	// Thumb-2 MOV.W Rd, #value (encoding T2, S=0) as two little-endian halfwords, the first first
	public static byte[] MOVdotW(byte register, int value)
	{
		int imm12 = modifiedImmediate(value);
		int first = 0xF04F | ((imm12 >> 11) << 10);
		int second = (((imm12 >> 8) & 0x7) << 12) | (register << 8) | (imm12 & 0xFF);
		return new byte[] { (byte) first, (byte) (first >> 8), (byte) second, (byte) (second >> 8) };
	}

	// i:imm3:imm8 of a value: itself under 256, else '1':imm12<6:0> rotated right by imm12<11:7>
	private static int modifiedImmediate(int value)
	{
		if((value & 0xFFFFFF00) == 0)
		{
			return value;
		}
		for(int rotation = 8; rotation < 32; rotation++)
		{
			int unrotated = Integer.rotateLeft(value, rotation);
			if(unrotated >= 0x80 && unrotated <= 0xFF)
			{
				return (rotation << 7) | (unrotated & 0x7F);
			}
		}
		throw new IllegalArgumentException("no MOV.W constant for " + value);
	}
}
