/*
 * Keeps a named list of distinct strings and cycles through it with one position shared by all
 * lists.
 */
package com.pelmera.afternoontrip;

import java.util.Collections;
import java.util.Vector;

public class CyclicStringList
{

  String name;
  Vector items;
  
  /**
   * Static: every list shares this position, wrapped to each list's size on use.
   */
  static int rotation = 0;

  CyclicStringList(String name)
  {
    this.name = "";
    this.items = new Vector();
    this.name = name;
  }

  void sort()
  {
    Collections.sort(this.items);
  }

  void addUnique(String string)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      if (((String) this.items.elementAt(i)).compareTo(string) == 0)
      {
        return;
      }
    }
    this.items.add(string);
  }

  String current()
  {
    // Rotation 5 over three items gives index 2; empty lists throw ArithmeticException.
    rotation %= items.size();
    return (String) this.items.elementAt( rotation );
  }

  int advance()
  {
    rotation = (rotation + 1) % items.size();
    return rotation;
  }

  int currentIndex()
  {
    rotation %= items.size();
    return rotation;
  }
}
