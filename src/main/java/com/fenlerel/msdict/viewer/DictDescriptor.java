/*
 * Immutable holder of a dictionary's id, fixed at construction and returned unchanged.
 */
package com.fenlerel.msdict.viewer;

/**
 * A dictionary as the engine names it: by its id, the URL of its records.
 */
public class DictDescriptor
{
  private final String _id;

  public DictDescriptor(String id)
  {
    _id = id;
  }

  public String getId()
  {
    return _id;
  }
}
