package com.alrero.backup;

import java.util.Enumeration;

public interface ConfigNode {
  /**
   * return the name associated with this node.
   */
  public String getName();
  
  /**
   * return the value string associated with this node.
   */
  public String getValue();
  
  /**
   * return true if this node is a leaf so that getChildren will
   * return an empty enumeration
   */
  public boolean isLeaf();
  

  /**
   * returns the subentries <br>
   * Each element is a ConfigNode <br>
   * If no subentries then isLeaf() will return true
   */
  
  public Enumeration getChildren();
  
  
  /**
   * returns the property names associated with this node.
   */
  public Enumeration getPropertyKeys();
  
  /**
   * returns the property value of the given property name. <br>
   * If the property name does not exist then null will be returned.
   */
  public String getProperty(String name);
}
