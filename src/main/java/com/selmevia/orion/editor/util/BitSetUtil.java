/*
 * Converts a BitSet to and from text; null input gives an empty string or an empty set.
 */
package com.selmevia.orion.editor.util;

import java.util.BitSet;

/**
 * A BitSet written as a string of 0s and 1s, bit 0 first ("0110" has bits 1 and 2 set).
 */
public class BitSetUtil
{
    public static String bitSetToString(BitSet bitSet)
    {
        StringBuilder sb = new StringBuilder();
        if (bitSet != null)
        {
            // length() is the highest set bit plus one, so trailing clear bits are dropped: a set
            // holding only bit 1 gives 01, and an empty set gives an empty string.
            for (int i = 0; i < bitSet.length(); i++)
            {
                sb.append(bitSet.get(i) ? '1' : '0');
            }
        }
        return sb.toString();
    }

    public static BitSet binaryStringToBitSet(String s)
    {
        BitSet bitSet = new BitSet();
        if (s != null)
        {
            String t = s.trim();
            for (int i = 0; i < t.length(); i++)
            {
                // Any character other than 1 leaves its bit clear.
                if (t.charAt(i) == '1')
                {
                    bitSet.set(i);
                }
            }
        }
        return bitSet;
    }
}
