/*
 * Turns comma-separated hex byte strings into bit strings, splits bit strings into single-bit
 * strings in reverse order, and masks partition states with enable flags. hexToBinary pads each
 * byte to 8 bits through stuffWithZeros. binaryStringToDigits reverses the bits so that index 0
 * holds the last bit.
 */
package gr.jalnero.android.smobile.logic;

public class BitUtils 
{
	private static final String TAG = "BitUtils";
	static final int BASE_DIGITS = 8;
	static final int BASE_FROM = 16;
	static final int BASE_TO = 2;
	
	/**
	 * For example "1F,3" becomes "00011111" + "00000011"; values above FF give more than eight
	 * digits, because padding never trims.
	 */
	static String hexToBinary(final String hex) 
	{
		String[] hexdigits = hex.split(",");
		String binary = new String();
		for (int i=0;i<hexdigits.length;i++) 
		{
			binary += stuffWithZeros(Integer.toBinaryString(Integer.parseInt(hexdigits[i], BASE_FROM)));
		}
		return binary;
	}

	/**
	 * Reads right to left and skips commas, so "0101" gives ["1","0","1","0"]; the array is sized
	 * by the full length, so each skipped comma leaves a null at the end.
	 */
	static String[] binaryStringToDigits(final String binary) 
	{
		char[] bindigits = binary.toCharArray();
		String[] digits = new String[binary.length()];
		for (int i=binary.length()-1,j=0;i>=0;i--)
		{
			if (bindigits[i] != ',')
			{
				digits[j] = String.valueOf(bindigits[i]);
				j++;
			}
		}
		return digits;
	}
	
	
	/**
	 * Compare two "arrays" of partitions flags and states and
	 * returns the state of each partition after the comparison
	 */
	public static String[] getPartitionsStates(final String[] partitionsEnabled, final String[] partitionsState)
	{
		// The result is as long as the shorter input. An enable flag of 0 forces "0"; otherwise
		// the state is copied. A non-numeric flag throws NumberFormatException.
		int length = Math.min(partitionsEnabled.length, partitionsState.length);
		String[] partitions = new String[length];
		for (int i=0;i<length;i++)
		{
			if (Integer.parseInt(partitionsEnabled[i]) == 0)
			{
				partitions[i] = "0";
			}
			else 
			{
				partitions[i] = partitionsState[i];
			}
		}
		return partitions;
	}
	
	/**
	 * Left-pads to eight characters, e.g. "101" becomes "00000101"; longer strings make len
	 * negative, so they come back unchanged.
	 */
	static String stuffWithZeros(final String binarystr) 
	{
		if (binarystr.length()!=BASE_DIGITS) 
		{
			String ret="";
	        int len=BASE_DIGITS - binarystr.length();
	        for(int j=0;j<len;j++)
	        {
	        	ret+= "0";
	        }
			return ret + binarystr;
		} 
		return binarystr;
	}
}
