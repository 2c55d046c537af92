/*
 * Checks StrComparatorV2 without a map, where unsigned raw bytes decide and a prefix sorts before
 * the longer string. It also checks it with a 16 + 256 byte map whose bytes from 16 on weight each
 * byte value, built here so that letters ignore case and run from z to a.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.*;

import com.fenlerel.msdict.dictionary.DictionaryException;

import org.junit.Test;

/**
 * StrComparatorV2's order with and without a code map.
 */
public class StrComparatorV2Test
{
  static int cmp(StrComparatorV2 c, String a, String b)
  {
    return Integer.signum(c.Strcmp(a.getBytes(), b.getBytes(), false, false));
  }

  @Test
  public void ordersByCodeMapOrBytes() throws Exception
  {
    StrComparatorV2 bytes = new StrComparatorV2(null);
    assertEquals(-1, cmp(bytes, "apple", "cat"));
    assertEquals(-1, cmp(bytes, "Z", "a"));
    assertEquals(-1, cmp(bytes, "z", "\u00e9"));   // unsigned bytes
    assertEquals(-1, cmp(bytes, "cat", "cats"));
    assertEquals(0, cmp(bytes, "dog", "dog"));

    // weights: letters case-blind and reversed
    byte[] map = new byte[16 + 256];
    for (int i = 0; i < 256; i++)
      map[16 + i] = (byte) i;
    for (int c = 'a'; c <= 'z'; c++)
      map[16 + c] = map[16 + c - 32] = (byte) ('z' - c + 'a');
    StrComparatorV2 mapped = new StrComparatorV2(map);
    // 'a' weighs 'z' and 'c' weighs 'x', so "apple" sorts after "cat".
    assertEquals(1, cmp(mapped, "apple", "cat"));
    assertEquals(0, cmp(mapped, "Cat", "cat"));
    assertEquals(-1, cmp(mapped, "cat", "cats"));

    try
    {
      // A map one byte short of 16 + 256 is rejected with DictionaryException.
      new StrComparatorV2(new byte[16 + 255]);
      fail();
    }
    catch (DictionaryException e)
    {
    }
  }
}
