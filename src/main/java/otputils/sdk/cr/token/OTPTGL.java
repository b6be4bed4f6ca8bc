package otputils.sdk.cr.token;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class OTPTGL 
{
	private final static int DECIMAL = 10;
	private final static int HEXADECIMAL = 16;
	public final static int NUM_OF_BITS_IN_SHA_LONG = 32;
	public final static int NUM_OF_BITS_IN_INSTUMENT_TIME = 32;
	public final static int SHA1_OUTPUT_LENGTH_IN_CHARS = 20;
	public final static byte ALPHA_NUMERIC_BASE = 32;
	public final static long MAX_UNSIGNED_INT = 4294967296L;
	public final static long MIN_INSTRUMENT_TIME = 90000L;
	public final static long MAX_INSTRUMENT_TIME = 3348887296L;
	public final static int INST_TIME_LEN = 8;
	/**
	 * These 32 symbols give each alphanumeric character exactly 5 bits. A symbol's index is its
	 * value, so reordering changes every alphanumeric code.
	 */
	public final static byte[] LETTERS =       {'A','B','C','D','E','F','G','H','J','K','M','N','P','Q','R','S','T','U','V','W','X','Y','Z','1','2','3','4','5','6','7','8','9'};
	private final static byte[] UNKNOWNCONFIGURATION = {'U','N','K','N','O','W','N','C','O','N','F','I','G','U','R','A','T','I','O','N'};
	public final  static byte CHARSET_DECIMAL = 0;
	public final  static byte CHARSET_HEX = 1;
	public final  static byte CHARSET_ALPHANUMERIC = 2;

	/** This method returns the OTP from the parametrs:
	 * @param secret - Server secret.
	 * @param codeLength - The length of the code to create. Must be between 4 and 9, depending on the char set.
	 * @param isChallenge - Should this code include a challenge number.
	 * @param challenge - If there is need for a challenge string.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @return - String containing the OTP.
	 */
	public String createOTP(String secret, int codeLength, boolean isChallenge, String challenge, byte codeCharSet)
	{
		String otp = null;
		try
		{
			// challenge must be non-null even when isChallenge is false, because toCharArray runs
			// first. The output bytes are ASCII, so the default charset decodes them as written.
			otp = new String( createOTP(secret.getBytes("UTF-8"), codeLength, isChallenge, challenge.toCharArray(), codeCharSet));
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this branch is not reached in practice.
			throw new RuntimeException(e.getMessage());
		}

		return otp;
	}


	/** This method returns the OTP from the parametrs:
	 * @param secret - Server secret.
	 * @param codeLength - The length of the code to create. Must be between 4 and 9, depending on the char set.
	 * @param isChallenge - Should this code include a challenge number.
	 * @param challenge - If there is need for a challenge string.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @return - byte array containing the OTP.
	 */
	public byte[] createOTP(byte[] secret, int codeLength, boolean isChallenge,char[] challenge, byte codeCharSet)
	{
		// This overload takes its time from getCurrentTime, which a subclass may override.
		return createOTP(secret,codeLength,isChallenge,challenge,codeCharSet,this.getCurrentTime());
	}

	/** This method returns the OTP from the parameters:
	 * @param secret - Server secret.
	 * @param codeLength - The length of the code to create. Must be between 4 and 9, depending on the char set.
	 * @param isChallenge - Should this code include a challenge number.
	 * @param challenge - If there is need for a challenge string.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @param timeStampInSeconds - Current time identical on both server and client.  
	 * @return - String containing the OTP.
	 */
	public String createOTP(String secret, int codeLength, boolean isChallenge, String challenge, byte codeCharSet,long timeStampInSeconds)
	{
		String otp = null;
		try
		{
			otp = new String(createOTP(secret.getBytes("UTF-8"), codeLength, isChallenge, challenge.toCharArray(), codeCharSet,timeStampInSeconds));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}

		return otp;
	}

	/** This method returns the OTP from the parametrs:
	 * @param secret - Server secret.
	 * @param codeLength - The length of the code to create. Must be between 4 and 9, depending on the char set.
	 * @param isChallenge - Should this code include a challenge number.
	 * @param challenge - If there is need for a challenge string.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @param timeStampInSeconds - Current time identical on both server and client.  
	 * @return - byte array containing the OTP.
	 */
	public byte[] createOTP(byte[] secret, int codeLength, boolean isChallenge,char[] challenge, byte codeCharSet,long timeStampInSeconds)
	{
		byte[] otp = null;

		////////////////////////////////////
		//GET THE SECRET TO UPPER
		///////////////////////////////////
		byte[] secretUp = new byte[secret.length];
		System.arraycopy(secret, 0, secretUp, 0, secret.length);
		// Uppercasing a copy makes the secret case-insensitive and leaves the caller's array
		// unchanged.
		toUppercase(secretUp);

		///////////////////////////////////////
		// FORMAT THE CHALLENGE IF NEEDED
		///////////////////////////////////////
		byte []formatedChallenge = new byte[1];
		// This placeholder lets the later sanitize call always get an array; it is hashed only
		// when isChallenge is true.
		formatedChallenge[0] = (byte) 0;
		if (isChallenge)
			formatedChallenge = formatChallenge(challenge);


		/////////////////////////////////////
		//GET CODE ATTRIBUTES.
		/////////////////////////////////////
		CodeAttributes codeAttributes = new CodeAttributes();
		// An unsupported length and charset pair does not throw. The method returns the bytes of
		// "UNKNOWNCONFIGURATION", so callers must test for that text.
		if(!getCodeAttributes(codeLength,codeAttributes,codeCharSet))
		{
			otp = new byte[UNKNOWNCONFIGURATION.length];
			System.arraycopy(UNKNOWNCONFIGURATION, 0, otp, 0, UNKNOWNCONFIGURATION.length);
		}
		else
		{//BEGIN - IF(!getCodeAttributes(..
			////////////////////////////////////////
			//GET THE INST_ID, THE DELTA TIME AND HASH KEY FROM THE SECRET
			/////////////////////////////////////////////
			byte[] instID = new byte[8];
			// The secret must hold at least 32 bytes: 0-7 are the instrument ID, 8-15 a time
			// offset as 8 hex characters, and 16-31 the hash key. A shorter secret throws
			// IndexOutOfBoundsException, and bytes past 32 are ignored.
			System.arraycopy(secretUp, 0, instID, 0, instID.length);
			byte[] dTime = new byte[8];
			System.arraycopy(secretUp, 8, dTime, 0, dTime.length);
			byte[] hashKey = new byte[16];
			System.arraycopy(secretUp, 16, hashKey, 0, hashKey.length);
			/////////////////////
			//Security
			/////////////////////
			UTF8Utilities.sanitize(secretUp);

			//////////////////////////////
			// GET TIME NOW
			/////////////////////////////
			long timeNow = MathLIB.toFourBytes(timeStampInSeconds);
			long dtime = UTF8Utilities.hexToDec(dTime);
			// The offset is stored biased by 2^31 so that 8 unsigned hex digits can express a
			// signed shift: "80000000" gives 0 and "7FFFFFF0" gives -16 seconds.
			dtime = dtime - 2147483648L;
			long ctime = timeNow + dtime;
			ctime = MathLIB.toFourBytes(ctime);
			//DIVIDE BY: 2^CODE-TIME-RESOLUTION
			ctime = (ctime >> codeAttributes.timeResolution);
			//MULTIPLY BY: 2^CODE-TIME-RESOLUTION
			ctime = (ctime << codeAttributes.timeResolution);

			// At least 8 uppercase hex digits, e.g. 992 becomes "000003E0". The bit mapping below
			// assumes this 32-bit width.
			byte[] hextime = UTF8Utilities.decToHex(ctime,8);
			toUppercase(hextime);

			//Concatenate the SHA-1 INPUT
			byte[] shaInput = new byte[2048];
			int shaInputLength = 0;

			System.arraycopy(instID, 0, shaInput, shaInputLength, instID.length);
			shaInputLength = shaInputLength +instID.length;
			//Security
			UTF8Utilities.sanitize(instID);

			System.arraycopy(hashKey, 0, shaInput, shaInputLength, hashKey.length);
			shaInputLength = shaInputLength +hashKey.length;

			if(isChallenge)
			{
				System.arraycopy(formatedChallenge, 0, shaInput, shaInputLength, formatedChallenge.length);
				shaInputLength = shaInputLength +formatedChallenge.length;
			}

			System.arraycopy(hextime, 0, shaInput, shaInputLength, hextime.length);
			shaInputLength = shaInputLength +hextime.length;
			//Security
			UTF8Utilities.sanitize(formatedChallenge);

			//Get hex array
			byte[] auxShaInput2 = new byte[2048] ;
			int shaInput2Length = 0;
			int i = 0;
			// Each input byte becomes its lowercase hex text, e.g. 'A' (65) becomes "41", which
			// doubles the length. The 2048-byte buffers therefore limit the raw input, and so the
			// challenge, to roughly 1000 bytes.
			for( i=0; i<shaInputLength; i++)
			{
				byte[] tmp = UTF8Utilities.decToHex(shaInput[i]);
				System.arraycopy(tmp, 0, auxShaInput2, shaInput2Length, tmp.length);
				shaInput2Length = shaInput2Length + tmp.length;
				UTF8Utilities.sanitize(tmp);
			}
			byte[] shaInput2 = new byte[shaInput2Length] ;
			System.arraycopy(auxShaInput2, 0, shaInput2, 0, shaInput2Length);



			byte[] strOutput = MathLIB.sha1Padding(shaInput2);

			//Add padding to the SHA
			System.arraycopy(strOutput, 0, shaInput, shaInputLength, strOutput.length);
			shaInputLength = shaInputLength +strOutput.length;

			//Get Byte array
			shaInput2Length = 0;
			for(i = 0; i< shaInputLength; i++)
			{
				byte[] tmp = UTF8Utilities.decToHex(shaInput[i]);
				System.arraycopy(tmp, 0, auxShaInput2, shaInput2Length, tmp.length);
				shaInput2Length = shaInput2Length + tmp.length;
				UTF8Utilities.sanitize(tmp);
			}

			/////////////////////
			//Security
			/////////////////////
			UTF8Utilities.sanitize(strOutput);
			UTF8Utilities.sanitize(shaInput);

			shaInput2 = new byte[shaInput2Length] ;
			System.arraycopy(auxShaInput2, 0, shaInput2, 0, shaInput2Length);

			//What we got is strOutput
			strOutput = MathLIB.sha1Padding(shaInput2);

			/////////////////////
			//Security
			/////////////////////
			UTF8Utilities.sanitize(shaInput2);

			// Each character is read below as one decimal digit and shifted in as one bit, so it
			// must be '0' or '1'.
			byte[] shaResultsStr = MathLIB.hexToBin(strOutput);
			//Security
			UTF8Utilities.sanitize(strOutput);

			byte[] timeStr = MathLIB.hexToBin(hextime);
			//Security
			UTF8Utilities.sanitize(hextime);

			long otpWords = 0;
			boolean bitFromInstrumentTime = true;

			int j = 0;
			// Bits are shifted in most significant first. The first codeLengthInBits -
			// 2*timeBitsNumber bits come from the SHA bits in order. The remaining bits alternate
			// a time bit and the next SHA bit, starting with time. For decimal length 6 (19 bits,
			// 3 time bits) that is 13 SHA bits, then time, SHA, time, SHA, time, SHA.
			for(i = 0; i < codeAttributes.codeLengthInBits; i++)
			{
				if(i < codeAttributes.codeLengthInBits - (codeAttributes.timeBitsNumber * 2))
				{//BEGIN - IF(i <...
					otpWords = setCodeBitFromSha(i,otpWords,shaResultsStr);
				}//END - IF(i < ...
				else
				{
					//BEGIN - IF(if biggerr else ...
					if(bitFromInstrumentTime)
					{
						otpWords = setCodeBitFromInstTime(j,otpWords,timeStr,codeAttributes.timeResolution,codeAttributes.timeBitsNumber);
						bitFromInstrumentTime = false;
						j++;
					}//BEGIN - IF(if biggerr else ...
					else
					{
						// j time bits have been taken so far, so i - j continues the SHA bits
						// without a gap.
						otpWords = setCodeBitFromSha(i - j,otpWords,shaResultsStr);
						bitFromInstrumentTime = true;
					}//END - ELSE if biggerr else ...
				}//END - ELSE if i < ...
			}//END - FOR(i...
			/////////////////////
			//Security
			////////////////////
			UTF8Utilities.sanitize(timeStr);
			UTF8Utilities.sanitize(shaResultsStr);

			////////////////////////////////////////
			//Convert to Hex,Dec or AlphaNumeric
			//////////////////////////////////////////
			byte[] auxOtp = {0};
			switch(codeCharSet)
			{
			case CHARSET_HEX:
				auxOtp = UTF8Utilities.toBase(otpWords,HEXADECIMAL);
				break;
			case CHARSET_DECIMAL:
				auxOtp = UTF8Utilities.toDec(otpWords);
				break;
			case CHARSET_ALPHANUMERIC:
				auxOtp = setAlphaNumeric(otpWords,codeLength);
				break;
			}
			//Security
			otp = new byte[codeLength];
			// The bit counts keep every value within codeLength characters, so this copy fits;
			// decimal length 4 uses 13 bits, at most 8191.
			System.arraycopy(auxOtp, 0, otp, 0, auxOtp.length);
			//Add zero padding if code length actual is smaller than needed
			UTF8Utilities.zeroPadding(otp,codeLength);
			UTF8Utilities.sanitize(auxOtp);
		}//END - IF(!getCodeAttributes(..
		return otp;
	}


	/** This method formats the challenge string to one that can be used for generating the OTP.
	 * @param challenge - String to be formatted
	 * @return String of the new formated challenge
	 */
	public String formatChallenge(String challenge)
	{
		return new String(formatChallenge(challenge.toCharArray()));
	}

	/** This method formats the challenge string to one that can be used for generating the OTP.
	 * @param challenge - char array to be formatted
	 * @return array of bytes of the new formated challenge
	 */
	public byte[] formatChallenge(char[] challenge)
	{
		byte[] result = null;
		boolean isAscii = true;
		// Lowercasing, with a fixed locale, makes the challenge case-insensitive.
		char[] challengeLow = String.valueOf(challenge).toLowerCase(Locale.ENGLISH).toCharArray();

		for(int index=0;index<challengeLow.length && isAscii;index++)
			isAscii = challengeLow[index]<127;

		// If any character is 127 or above, every character is written as 'u' plus its code in
		// unpadded lowercase hex, e.g. "é" becomes "ue9" and 'a' becomes "u61". Otherwise each
		// character is copied as one byte, and an empty challenge gives an empty array.
		if(!isAscii)
		{
			// Each character takes at most five bytes here, so about 409 characters fit.
			byte[] formated = new byte[2048];
			int formatedIndex = 0;
			byte[] aux;
			for (int i=0;i<challengeLow.length;i++)
			{
				formated[formatedIndex] = (byte) 'u';
				formatedIndex++;
				aux = UTF8Utilities.decToHex(challengeLow[i]);
				System.arraycopy(aux, 0, formated, formatedIndex, aux.length);
				formatedIndex = formatedIndex + aux.length;
				/////////
				//Security
				/////////
				UTF8Utilities.sanitize(aux);
			}
			result = new byte[formatedIndex];
			System.arraycopy(formated, 0, result, 0, formatedIndex);
			/////////
			//Security
			/////////
			UTF8Utilities.sanitize(formated);
		}
		else
		{
			result = new byte[challengeLow.length];
			for(int i=0;i<challengeLow.length;i++)
				result[i] = (byte)challengeLow[i];
		}
		return result;
	}



	/**
	 * @param location - From right to left
	 * @param otpWords - A long that was already set - set it to be 0
	 * @param shaResults
	 */
	private long setCodeBitFromSha(int location, long otpWords, byte[] shaResults)
	{
		long curr = UTF8Utilities.toDecimal(shaResults,location,1,DECIMAL);
		otpWords = otpWords << 1;
		otpWords = otpWords + curr;

		return otpWords;
	}


	/**
	 * @param location - From right to left
	 * @param otpWords - A long that was already set - set it to be 0
	 * @param timeStr - the time as a string of binary digits
	 */
	private long setCodeBitFromInstTime(int location, long otpWords,byte[] timeStr, int codeTimeResolution, int codeTimeBitsNum)
	{
		// Picks the time bits just above the cleared resolution bits. With resolution 5 and 3 time
		// bits it reads indexes 24 to 26 of the 32 characters, which are bits 7 to 5 when the most
		// significant bit comes first.
		long curr = UTF8Utilities.toDecimal(timeStr,(NUM_OF_BITS_IN_INSTUMENT_TIME - (codeTimeResolution + codeTimeBitsNum)) + location ,1,DECIMAL);
		otpWords = otpWords << 1;
		otpWords = otpWords + curr;

		return otpWords;
	}



	/*
	-------------------------------------------------------------
 	AlphaNumericBits|Digits
	-------------------------------------------------------------
 	20				|4
 	25				|5
 	30				|6
	-------------------------------------------------------------
	 */
	private byte[] setAlphaNumeric(long otpWords, int codeLength)
	{
		// Digits are written from the right end. zeroPadding first fills the whole array with '0',
		// so positions above the highest digit stay '0', a character not in LETTERS. For example,
		// 1000 at length 4 gives "009J".
		long num = otpWords;
		int i = 0;
		byte[] alphaNumeric = new byte[codeLength];
		//Security
		UTF8Utilities.zeroPadding(alphaNumeric,codeLength);
		//BEGIN - Creating the letter
		while(num >= ALPHA_NUMERIC_BASE)
		{
			// The cast applies to num before %, and num stays below 2^30, so no bits are lost.
			int mod = (int) num % ALPHA_NUMERIC_BASE;
			byte alpha = getAlphaChar(mod);
			alphaNumeric[codeLength - i - 1] = alpha;
			num = (num / ALPHA_NUMERIC_BASE);
			i++;
		}

		alphaNumeric[codeLength - i - 1] = getAlphaChar((int)num);
		//END - Creating the letter

		return alphaNumeric;
	}

	private byte getAlphaChar(int mod)
	{
		return LETTERS[mod];
	}



	/** This method returns the verification code length, time resolution and time bits number from the codeLength and codeCharsSet
	 * @param codeLength - length of the code.
	 * @param codeAttributes - a structure that receives the code bits number, the time resolution and the time bits number.
	 * @param codeCharsSet - 0 for decimal, 1 for hex, 2 for alphanumeric.
	 * @return - True if the parameters are ok, else - false.
	 */
	boolean getCodeAttributes(int codeLength,CodeAttributes codeAttributes,byte codeCharsSet)
	{
		// Each bit count is the largest that fits the code length: 2^13 = 8192 fits 4 decimal
		// digits but 2^14 does not. Hex uses 4 bits per digit and alphanumeric 5 bits per
		// character. Every entry keeps 2*timeBitsNumber at or below codeLengthInBits, as the bit
		// loop needs. Changing an entry changes all codes of that length, and on false the
		// attributes stay unset.
		boolean valid = false;
		switch(codeCharsSet)
		{
		case CHARSET_DECIMAL: //Regular
			switch(codeLength)
			{
			case 4:
				codeAttributes.codeLengthInBits = 13;
				codeAttributes.timeResolution = 6;
				codeAttributes.timeBitsNumber = 2;
				break;
			case 5:
				codeAttributes.codeLengthInBits = 16;
				codeAttributes.timeResolution = 6;
				codeAttributes.timeBitsNumber = 2;
				break;
			case 6:
				codeAttributes.codeLengthInBits = 19;
				codeAttributes.timeResolution = 5;
				codeAttributes.timeBitsNumber = 3;
				break;
			case 7:
				codeAttributes.codeLengthInBits = 23;
				codeAttributes.timeResolution = 3;
				codeAttributes.timeBitsNumber = 6;
				break;
			case 8:
				codeAttributes.codeLengthInBits = 26;
				codeAttributes.timeResolution = 0;
				codeAttributes.timeBitsNumber = 9;
				break;
			case 9:
				codeAttributes.codeLengthInBits = 29;
				codeAttributes.timeResolution = 0;
				codeAttributes.timeBitsNumber = 9;
				break;

			default:
				return valid;
			}
			break;

		case CHARSET_HEX: //Regular
			switch(codeLength)
			{
			case 4:
				codeAttributes.codeLengthInBits = 16;
				codeAttributes.timeResolution = 6;
				codeAttributes.timeBitsNumber = 2;
				break;
			case 5:
				codeAttributes.codeLengthInBits = 20;
				codeAttributes.timeResolution = 5;
				codeAttributes.timeBitsNumber = 4;
				break;
			case 6:
				codeAttributes.codeLengthInBits = 24;
				codeAttributes.timeResolution = 4;
				codeAttributes.timeBitsNumber = 5;
				break;
			case 7:
				codeAttributes.codeLengthInBits = 28;
				codeAttributes.timeResolution = 2;
				codeAttributes.timeBitsNumber = 8;
				break;
			case 8:
				codeAttributes.codeLengthInBits = 32;
				codeAttributes.timeResolution = 0;
				codeAttributes.timeBitsNumber = 10;
				break;
			default:
				return valid;
			}
			break;

		case CHARSET_ALPHANUMERIC: //Alphanumeric

			switch(codeLength)
			{
			case 4:
				codeAttributes.codeLengthInBits = 20;
				codeAttributes.timeResolution = 5;
				codeAttributes.timeBitsNumber = 5;
				break;
			case 5:
				codeAttributes.codeLengthInBits = 25;
				codeAttributes.timeResolution = 4;
				codeAttributes.timeBitsNumber = 6;
				break;
			case 6:
				codeAttributes.codeLengthInBits = 30;
				codeAttributes.timeResolution = 3;
				codeAttributes.timeBitsNumber = 7;
				break;
			default:
				return valid;
			}
			break;

		default:
			return valid;
		}

		valid = true;
		return valid;
	}


	private class CodeAttributes
	{
		private int codeLengthInBits;
		private int timeResolution;
		private int timeBitsNumber;
	}




	/** This method is used to find out how much time you have between each code.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @return - time in seconds of the required codeCharSet, or -1 if the configuration is unknown.
	 */
	public int secondsBetweenCodes(byte codeCharSet, int codeLength)
	{
		CodeAttributes codeAtt = new CodeAttributes();
		// Decimal length 6 has resolution 5, giving 32 seconds; decimal 8 and 9 and hex 8 have
		// resolution 0, giving 1 second.
		if(getCodeAttributes(codeLength,codeAtt,codeCharSet))
			return (int) cwPower(2, codeAtt.timeResolution);
		else
			return -1;
	}

	/** This method is used to find find out if a given code length with char set is valid.
	 * @param codeCharSet - Char which is used in the OTP. Must be 0 for decimal, 1 for hex, or 2 for alphaNumeric.
	 * <br><b> * AlphaNumeric - uses 32 signs, omitting 'I', 'L', 'O' and '0'.
	 * @return - true if code length is valid with this char set, else - false
	 */
	public boolean isCodeLengthValid(byte codeCharSet, int codeLength)
	{
		CodeAttributes codeAtt = new CodeAttributes();
		return getCodeAttributes(codeLength,codeAtt,codeCharSet);
	}

	/** This method is used to get the time that we need to create the code.
	 * There is call to this method in the CreateOTP method.
	 * @return - time in seconds.
	 */
	protected long getCurrentTime()
	{
		return System.currentTimeMillis()/1000;
	}

	/**
	 * Transform whole groups to uppercase (fast .. relatively)
	 * @param data
	 */
	private void toUppercase(byte[] data)
	{
		// Only ASCII a-z change; other bytes, including UTF-8 multibyte sequences, pass unchanged.
		for(int i = 0 ; i < data.length; i++)
			data[i] = (byte) ((data[i] >= 97 && data[i] <= 122) ? (data[i] - 32) :  data[i]);
	}

	/* return a power number which needed for the timeresolution
	 */
	private long cwPower(long a, long power)
	{
		long aux;
		// A power of 0 gives 1, and a negative power returns a because the loop never runs.
		// Overflow is not checked.
		if(power == 0)
			aux = 1;
		else
		{
			long base = a;
			aux = a;
			for(long i = 1; i < power; i++)
				aux = aux * base;
		}
		return aux;
	}
}
