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
		int imm12 = value;
		if((value & 0xFFFFFF00) != 0)
		{
			// modified immediate constant: '1':imm12<6:0> rotated right by imm12<11:7>
			imm12 = -1;
			for(int rotation = 8; rotation < 32; rotation++)
			{
				int unrotated = Integer.rotateLeft(value, rotation);
				if(unrotated >= 0x80 && unrotated <= 0xFF)
				{
					imm12 = (rotation << 7) | (unrotated & 0x7F);
					break;
				}
			}
			if(imm12 < 0)
			{
				throw new IllegalArgumentException("no MOV.W constant for " + value);
			}
		}
		int first = 0xF04F | ((imm12 >> 11) << 10);
		int second = (((imm12 >> 8) & 0x7) << 12) | (register << 8) | (imm12 & 0xFF);
		return new byte[] { (byte) first, (byte) (first >> 8), (byte) second, (byte) (second >> 8) };
	}
}
