/*
 * Chains the Longfly_RF calls in the order the reader needs them, carrying one return code so that
 * the first non-zero result skips the rest, and prints the block as 32 hex digits only when every
 * call returned 0.
 */
package com.example.longfly_sdk_rf;

/**
 * Reads one block of a card: ReadCard DEVICE SECTOR BLOCK [KEY in hex, ffffffffffff when not given].
 * Prints each call's name and result, and stops, after CloseDev, at the first call that fails.
 */
public class ReadCard {
	public static void main(String[] args) {
		String key = args.length > 3 ? args[3] : "ffffffffffff";
		byte[] baKey = new byte[6];
		for (int i = 0; i < 6; i++)
			baKey[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
		int iSectorNo = Integer.parseInt(args[1]), iBlockNo = Integer.parseInt(args[2]);
		byte[] baReadBuff = new byte[16];
		// a plain JVM has no Context: the library then drops its toasts
		Longfly_RF rf = new Longfly_RF(null);
		rf.TTY_DEV[0] = args[0];
		int iRet = show("OpenDev", rf.OpenDev());
		if (iRet == 0)
			iRet = show("SerchCard", rf.SerchCard());
		if (iRet == 0)
			iRet = show("LoadPSW", rf.LoadPSW(iSectorNo, iBlockNo, baKey));
		if (iRet == 0)
			iRet = show("ReadBlock", rf.ReadBlock(iSectorNo, iBlockNo, baReadBuff));
		show("CloseDev", rf.CloseDev());
		if (iRet == 0) {
			StringBuilder hex = new StringBuilder();
			for (byte b : baReadBuff)
				hex.append(String.format("%02x", b));
			System.out.println(hex);
		}
	}

	private static int show(String call, int iRet) {
		System.out.println(call + " " + iRet);
		return iRet;
	}
}
