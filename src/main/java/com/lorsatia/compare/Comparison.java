/*
 * Declares calls that receive parameters, declarations, elements, text and element closes, plus
 * root and name getters.
 */
package com.lorsatia.compare;

public interface Comparison {

  Node getRoot();

  String getName();

  void setParameter(String key, String value);

  void addDeclaration(ElementInfo declaration);

  void closeElement();

  void addElement(Node node);

  void addText(String text);

}
