/*
 * Keeps a random UUID in preferences, created on the first call. From it, it derives a stable
 * eight-digit code: the last eight decimal digits of the UUID, or all of its digits padded with 0,
 * 1, 2 and so on. getDigits returns that code as an int array.
 */
package com.garmetor.liteforex.analytics;

import com.garmetor.liteforex.support.PrefsStore;

import java.util.UUID;

public class DeviceId
{
    private static String loadOrCreateUuid()
    {
        String uuid = PrefsStore.getString("pWjpFlTkhhH", null);
        if(uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            PrefsStore.putString("pWjpFlTkhhH", uuid);
        }
        return uuid;
    }

    /**
     * The suffix always has exactly eight characters, all decimal digits, so every slot of the
     * array gets a value from 0 to 9.
     */
    public static int[] getDigits()
    {
        int[] array = new int[8];
        int digitIndex = 0;
        String deviceId = DeviceId.getEightDigitSuffix();
        for(char c : deviceId.toCharArray())
        {
            array[digitIndex++] = Character.digit(c, 10);
        }
        return array;
    }

    private static String getEightDigitSuffix()
    {
        String result;
        String uuid = loadOrCreateUuid();
        String digits = uuid.replaceAll("\\D+", "");
        // With exactly eight digits the else branch appends nothing. With fewer, for example
        // "123", it appends 0 through 4 to give "12301234". Even with no digits at all it appends
        // 0 to 7, so it never runs past a single-digit counter.
        if(digits.length() > 8)
            result = digits.substring(digits.length() - 8);
        else
        {
            StringBuilder builder = new StringBuilder(digits);
            int i = 0;
            while(builder.length() < 8)
                builder.append(i++);
            result = builder.toString();
        }
        return result;
    }
}
