/*
 * Round-trips query strings between QueryBuilder and QueryParser, and checks Query.isAudioQuery on
 * relative and full URLs.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Queries written by QueryBuilder and read by QueryParser and Query.
 */
public class QueryTest
{
  @Test
  public void builderAndParserRoundTrip()
  {
    QueryBuilder b = new QueryBuilder();
    b.setText("cat");
    assertEquals("t=cat", b.toString());
    b.setText("a&i=5?b #\u00e9");
    b.setOperation((byte) 2);
    b.setArticleType((byte) 1);
    b.setIndex(7);
    String q = b.toString();
    // Only the text is percent-encoded, as UTF-8, so '&', '=' and '?' inside it cannot split
    // parameters; é becomes %C3%A9.
    assertEquals("t=a%26i%3D5%3Fb%20%23%C3%A9&o=2&a=1&i=7", q);

    QueryParser p = new QueryParser();
    assertTrue(p.Parse(q));
    assertEquals("a&i=5?b #\u00e9", p.text());
    assertEquals(2, p.operation());
    assertEquals(1, p.articleType());
    assertEquals(7, p.index());

    // Parameters left out read back as null text, article type 0 and index -1.
    assertTrue(p.Parse("o=1"));
    assertNull(p.text());
    assertEquals(0, p.articleType());
    assertEquals(-1, p.index());

    // An unknown key, a key with no value, and a non-numeric index each make Parse return false.
    assertFalse(p.Parse("db=sample"));
    assertFalse(p.Parse("t=cat&i"));
    assertFalse(p.Parse("i=x"));
  }

  @Test
  public void audioQueries()
  {
    assertTrue(Query.isAudioQuery("?t=cat&o=1&a=2"));
    assertTrue(Query.isAudioQuery("http://127.0.0.1:8080/dict?db=sample?t=cat&o=0&a=2"));
    assertFalse(Query.isAudioQuery("http://127.0.0.1:8080/dict?db=sample?t=cat&o=2"));
    assertFalse(Query.isAudioQuery("http://127.0.0.1:8080/dict?db=sample"));
  }
}
