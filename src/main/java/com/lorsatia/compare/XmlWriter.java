package com.lorsatia.compare;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;

import javax.xml.transform.Result;

/**
 * XmlWriter represents an abstraction of the Xml output artifact
 * from a Comparison. In general, implementing objects will write this
 * data into an Xml sink.
 */
public interface XmlWriter extends Comparison {

  /**
   * @param res the destination for the XML output.
   * @param sc an ErrorListener2 object.
   */
  public void writeTo (Result res, ErrorListener2 sc) throws ProcessingException;

  public void finish();

  public void setPrettyPrint(boolean pp);

  public void setIndent(boolean indent);

  public void setHandler(int position, XmlComparator handler);

  public void addAttribute (int metadata, Node node);

  /**
   * add an attribute to the output.
   * @param metadata the state of the attribute.
   * @param attrNode the attribute node to be written.
   */
  public void setAttribute(int metadata, Node attrNode);

  /**
   * start an XML tag in the output.
   * @param name the tag to start.
   */
  public void startTag (String name);

  public void compareNodes(DiffNode l, DiffNode r);

  /**
   * write out the supplied node with the supplied state.
   * @param metadata the state of the node.
   * @param node the node to write out.
   */
  public void writeNode (int metadata, DiffNode node);

  public void writeItem (TextNode item);

  public void writeItemPair(TextNode l, TextNode r);

  /**
   * insert an attribute into the output.
   * @param metadata the state of the attribute.
   * @param attr the attribute to be added.
   */
  public void insertAttribute(int metadata, Node attr);

  /**
   * adds a name.
   * @param name the name to add.
   */
  public void addName (String name);

  /**
   * passes a parameter to the Comparison
   * @param name the parameter name.
   * @param value the value to set
   */
  public void setParameter(String name, String value);

}
