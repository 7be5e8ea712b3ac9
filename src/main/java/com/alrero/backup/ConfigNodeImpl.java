/*
 * Mutable configuration tree node: package code sets its type, name, value, properties and
 * children, and callers then read it through the read-only ConfigNode view. Until a child or
 * property table is supplied, a node points at shared static empty collections, so reads on a
 * fresh node return empty enumerations without allocating anything.
 */
package com.alrero.backup;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigNodeImpl implements ConfigNode {
  private int type;
  private String name = null;
  private Hashtable properties = noProperties;
  private Vector children = noChildren;
  private String value = null;
  
  ConfigNodeImpl(int t)
  {
	  type = t;
  }
  
  final int getType() {
	  return type;
  }
  
  final void setName(String n) {
	  name = n;
  }

  /**
   * Shared by every childless node, so it must never be added to directly; addChild swaps in a
   * private Vector first.
   */
  private static final Vector noChildren = new Vector();
  
  final void setValue(String v) {
	  value = v;
  }
  
  // methods of implementation ConfigNode
  
  public final String getName() {
	  return name;
  }
  
  public final String getValue() {
	  return value;
  }
  
  public final boolean isLeaf() {
	  boolean isLeaf = false;

	  if(children.size() == 0) {
		  isLeaf = true;
	  }

	  return isLeaf;
  }
  
  final void addChild(ConfigNodeImpl child)
  {
	  // replace the shared empty vector before the first child is added
	  if(children == noChildren)
		  children = new Vector();
	  children.addElement(child);
  }
  
  public final Enumeration getChildren()
  {
	  return(children.elements());
  }
  
  private static final Hashtable noProperties = new Hashtable();
  
  final void setProperties(Hashtable props)
  {
	  // A null table falls back to the shared empty one, so getPropertyKeys and getProperty keep
	  // working.
	  if(props == null)
		  properties = noProperties;
	  else
		  properties = props;
  }
  public final Enumeration getPropertyKeys()
  {
	  return(properties.keys());
  }
  
  public final String getProperty(String name)
  {
	  return (String) properties.get(name);
  }
}
