package com.dallator.diff.filter;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * DeltaFlattener takes a DOM holding a LorsaTia delta document, flattens the
 * changes made to inline elements, and writes the resulting document.
 */
public class DeltaFlattener
{
  static String EXCHANGE_TAG = "lorsatia:exchange";
  static String PCDATA_NEW_TAG = "lorsatia:PCDATAnew";
  static String PCDATA_OLD_TAG = "lorsatia:PCDATAold";
  static String NEW_CONTAINER_ATTR = "rodiff:new-container";
  
  List INLINE_TAGS = new ArrayList();
  
  /**
   * Creates a DeltaFlattener with the default properties
   */
  public DeltaFlattener()
  {
    INLINE_TAGS.add("strong");
    INLINE_TAGS.add("b");
    INLINE_TAGS.add("i");
    INLINE_TAGS.add("em");
    INLINE_TAGS.add("underline");
    INLINE_TAGS.add("u");
    INLINE_TAGS.add("font");
    INLINE_TAGS.add("strike");
    INLINE_TAGS.add("sub");
    INLINE_TAGS.add("sup");
    INLINE_TAGS.add("span");
  }

  /**
   * Takes the diff result, applies the filter, and writes the result to the
   * specified writer
   * 
   * @param result the Document resulting from a differencing
   * @param writer the writer to be used for saving the output
   */
  public void flattenAndWrite(Document result, Writer writer) throws Exception
  {
    // The DOM is modified in place before it is written out.
    flattenChildren(result.getDocumentElement());
    try
    {
      serialize(result, writer);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw ex;
    }
  }

  /**
   * Flatten all children of the supplied node.
   * 
   * @param node
   *                the node whose children should be flattened
   */
  void flattenChildren(Node node)
  {
    Element parent = (Element) node;
    NodeList children = node.getChildNodes();

    // for each block level element, pull it apart based on the normal rules
    for (int i = 0; i < children.getLength(); i++)
    {
      Node potentialChild = children.item(i);
      if (potentialChild instanceof Element)
      {
        String childName = ((Element) potentialChild).getLocalName();
        // getLocalName is null for nodes created without namespace support; such elements are
        // skipped.
        if (childName == null)
          continue;
        // getAttribute returns an empty string, not null, for a missing attribute under DOM, so
        // the null check is only defensive.
        String delta = ((Element) potentialChild).getAttribute("lorsatia:delta");
        if (delta == null)
          delta = "";
        // descend into wafer-thin modified elements
        if (((Element) potentialChild).getAttribute("lorsatia:delta").equals("WFmodify"))
        {
          flattenChildren(potentialChild);
        }
        else if ((delta.equals("add") && INLINE_TAGS.contains(childName))
            || (delta.equals("delete") && INLINE_TAGS.contains(childName))
            || (childName.equals("exchange")))
        {
          flattenElement((Element) potentialChild);
        }
      }
    }
  }

  /**
   * Flattens a specific element based on processing rules This method is the one that contains the majority of the logic
   * - i.e. if an inline edit has occurred, what is value of that element in the old and new docs, and is the entire element
   * inserted or deleted? The answers to these questions are generated using specific classes of methods.
   * 
   * @param element the element to be flattened
   */
  void flattenElement(Element element)
  {
    NodeList children = element.getChildNodes();
    ArrayList changedNodes = new ArrayList();
    ArrayList oldNodes = new ArrayList();
    ArrayList newNodes = new ArrayList();

    // loop through all children of the element, and build up information
    // and text strings relating to the current state
    for (int i = 0; i < children.getLength(); i++)
    {
      Node potentialChild = children.item(i);
      // Text and other non-element nodes belong to both versions, so they go into both lists.
      if (!(potentialChild instanceof Element))
      {
        oldNodes.add(potentialChild);
        newNodes.add(potentialChild);
      }
      else
      {
        String nodeName = potentialChild.getNodeName();
        String delta = ((Element) potentialChild).getAttribute("lorsatia:delta");
        if (delta == null)
          delta = "";

        if (nodeName.equals("lorsatia:exchange"))
          flattenExchange(potentialChild, changedNodes, oldNodes, newNodes);

        else if (nodeName.equals("lorsatia:old"))
          flattenOld(potentialChild, changedNodes, oldNodes, newNodes);
        else if (nodeName.equals("lorsatia:new"))
          flattenNew(potentialChild, changedNodes, oldNodes, newNodes);
        
        else if (nodeName.equals("lorsatia:PCDATAmodify"))
          flattenPcdataModify(potentialChild, changedNodes, oldNodes, newNodes);
        else if (nodeName.equals("lorsatia:PCDATAold"))
        {
          if (potentialChild.getFirstChild() != null)
            oldNodes.add(potentialChild.getFirstChild());
        }
        else if (nodeName.equals("lorsatia:PCDATAnew"))
        {
          if (potentialChild.getFirstChild() != null)
            newNodes.add(potentialChild.getFirstChild());
        }
        
        else if (delta.equals("add"))
        {
          newNodes.add(potentialChild);
          if (INLINE_TAGS.contains(nodeName))
            changedNodes.add(potentialChild);
        }
        else if (delta.equals("delete"))
        {
          oldNodes.add(potentialChild);
          if (INLINE_TAGS.contains(nodeName))
            changedNodes.add(potentialChild);
        }
        
        else
        {
          oldNodes.add(potentialChild);
          newNodes.add(potentialChild);
        }
      }
    }

    // process the aggregated information, and update the existing document
     resolveChanges(changedNodes, oldNodes, newNodes);
  }

  void flattenExchange(Node node, ArrayList changedNodes, ArrayList oldNodes, ArrayList newNodes)
  {
    // getElementsByTagName searches all descendants, so nested old or new wrappers inside the
    // exchange are also collected.
    NodeList oldTags = ((Element) node).getElementsByTagName("lorsatia:old");
    NodeList newTags = ((Element) node).getElementsByTagName("lorsatia:new");
    for (int j = 0; j < oldTags.getLength(); j++)
      flattenOld(oldTags.item(j), changedNodes, oldNodes, newNodes);
    for (int j = 0; j < newTags.getLength(); j++)
      flattenNew(newTags.item(j), changedNodes, oldNodes, newNodes);    
  }
  
  void flattenOld(Node node, ArrayList changedNodes, ArrayList oldNodes, ArrayList newNodes)
  {
    // getFirstChild() is dereferenced without a check, so an empty old or new wrapper throws a
    // NullPointerException.
    if (node.getFirstChild().getNodeName().equals("lorsatia:PCDATAmodify"))
      flattenPcdataModify(node, changedNodes, oldNodes, newNodes);
    else
    {
      collectChangedChild(changedNodes, node);
      oldNodes.add(node.getFirstChild());      
    }
  }
  
  void flattenNew(Node node, ArrayList changedNodes, ArrayList oldNodes, ArrayList newNodes)
  {
    if (node.getFirstChild().getNodeName().equals("lorsatia:PCDATAmodify"))
      flattenPcdataModify(node, changedNodes, oldNodes, newNodes);
    else
    {
      collectChangedChild(changedNodes, node);
      newNodes.add(node.getFirstChild());      
    }
  }
  
  void flattenPcdataModify(Node node, ArrayList changedNodes, ArrayList oldNodes, ArrayList newNodes)
  {
    NodeList oldPcdata = ((Element) node).getElementsByTagName("lorsatia:PCDATAold");
    NodeList newPcdata = ((Element) node).getElementsByTagName("lorsatia:PCDATAnew");
    for (int j = 0; j < oldPcdata.getLength(); j++)
    {
      if (oldPcdata.item(j).getFirstChild() != null)
        oldNodes.add(oldPcdata.item(j).getFirstChild());
    }
    for (int j = 0; j < newPcdata.getLength(); j++)
    {
      if (newPcdata.item(j).getFirstChild() != null)
        newNodes.add(newPcdata.item(j).getFirstChild());      
    }    
  }
  
  void collectChangedChild(ArrayList changedNodes, Node node)
  {
    String deltaValue = null;
    Element e = null;
    if (node.getFirstChild() instanceof Element)
    {
      e = (Element) node.getFirstChild();
      deltaValue = e.getAttribute("lorsatia:delta");
      if (deltaValue != null && (deltaValue.equals("add") || deltaValue.equals("delete")))
      {
        changedNodes.add(e);
      }        
    }
  }
  
  /**
   * Takes the node sets defined by the method and applies the following trivial logic: an insert of a fully 
   * formatted element, in text that existed previous, should either have that text as it's new 
   * child or old child, depending on the value of the delta attribute.
   * 
   * @param changedNodes
   * @param oldNodes
   * @param newNodes
   */
  void resolveChanges(ArrayList changedNodes, ArrayList oldNodes, ArrayList newNodes)
  {
    for (Iterator iter = changedNodes.iterator(); iter.hasNext();)
    {
      Element e = (Element) iter.next();
      String delta = e.getAttribute("lorsatia:delta");

      // if it's not an inline node, we'll ignore it here
      if (!INLINE_TAGS.contains(e.getLocalName()))
        continue;

      if (delta.equals("add"))
        stripMatchedNodes(e, oldNodes, "true");
      else if (delta.equals("delete"))
        stripMatchedNodes(e, newNodes, "false");
      else
        System.err.println(e + " error");
    }
  }

  /**
   * Identifies any changed inline elements, and makes sure they are only there if they have
   * child nodes attached that match the original content.
   */
  void stripMatchedNodes(Element inlineEl, ArrayList children, String newVal)
  {
    // Computed once; each child is located within this string from searchStart onward.
    String elAsXml = getInnerXml(inlineEl);
    ArrayList qualifyingChildren = new ArrayList();
    String qualifyingXml = "";
    int searchStart = 0;
    for (int i = 0; i < children.size(); i++)
    {
      Node childEl = (Node) children.get(i);

      // whitespace nodes are not checked against their parent
      if (!childEl.getNodeName().equals("lorsatia:space"))
      {
        // if it's defined as a child of new OR pcdata_new (or of old OR
        // pcdata_old respectively), we've got a possible candidate
        if ("false".equals(newVal))
        {
          Node parent = childEl.getParentNode();
          if (!parent.getNodeName().equals("lorsatia:new") && !parent.getNodeName().equals("lorsatia:PCDATAnew"))
            continue;
        }
        else
        {
          Node parent = childEl.getParentNode();
          if (!parent.getNodeName().equals("lorsatia:old") && !parent.getNodeName().equals("lorsatia:PCDATAold"))
            continue;
        }
      }

      // The delta attribute is removed before serializing so the child can match the same content
      // inside the inline element, which carries no such attribute.
      String savedDelta = null;
      if (childEl instanceof Element && ((Element) childEl).hasAttribute("lorsatia:delta"))
      {
        savedDelta = ((Element) childEl).getAttribute("lorsatia:delta");
        if (savedDelta != null)
          ((Element) childEl).removeAttribute("lorsatia:delta");
      }
      String childAsString = toXmlString(childEl);

      // if the node has no content, skip it here
      if (childAsString.equals(""))
        continue;

      // we want to check each child node, and check it appears in succession
      // in the document We first see if it's matched - if so, we check that
      // it's contiguous, and if so, we mark it
      int indexFrom = -1;
      // The match must start exactly where the previous one ended, so the qualifying children form
      // one contiguous run of the element's content. A non-adjacent match skips the child.
      if ((indexFrom = elAsXml.indexOf(childAsString, searchStart)) != -1
          && searchStart == indexFrom)
      {
        qualifyingChildren.add(childEl);
        qualifyingXml += toXmlString(childEl);
        searchStart += childAsString.length();
      }

      // and we should put the format back on the element
      if (savedDelta != null)
        ((Element) childEl).setAttribute("lorsatia:delta", savedDelta);
    }

    // Children are removed only when their concatenated XML equals the element's whole inner XML.
    // A partial match leaves the tree untouched.
    if (qualifyingChildren.size() != 0 && qualifyingXml.equals(getInnerXml(inlineEl)))
    {
      for (int q = 0; q < qualifyingChildren.size(); q++)
      {
        Node elToRemove = (Node) qualifyingChildren.get(q);
        elToRemove.getParentNode().removeChild(elToRemove);
      }
      // we mark the inlineEl with the success here
      inlineEl.setAttribute(NEW_CONTAINER_ATTR, newVal);
      inlineEl.removeAttribute("lorsatia:delta");
    }
  }

  /**
   * Dump the document element to the specifed writer, using a JAXP transformer
   * 
   * @param doc
   *                the XML Document to save
   * @param stream
   *                the writer for the result
   */
  void serialize(Document doc, Writer stream) throws Exception
  {
    StreamResult result = new StreamResult(stream);

    // Use a Transformer for output
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.INDENT, "no");
    // Only the document element is transformed, so the prolog and any nodes outside the root are
    // not emitted.
    DOMSource source = new DOMSource(doc.getDocumentElement());
    transformer.transform(source, result);
  }

  /**
   * Adds the inner XML of the nodes to the supplied string, and returns it
   * 
   * @param nl
   *                list of nodes to append
   * @param elAsXml
   *                the string to append to
   * @return the appended String
   */
  String appendNodeListText(NodeList nl, String elAsXml)
  {
    for (int i = 0; i < nl.getLength(); i++)
    {
      elAsXml = elAsXml + getInnerXml(nl.item(i));
    }
    return elAsXml;
  }

  /**
   * Adds the XML nodes to the supplied string, and returns it
   * 
   * @param nl
   *                list of nodes to append
   * @param elAsXml
   *                the string to append to
   * @return the appended String
   */
  String appendNodeText(ArrayList nl, String elAsXml)
  {
    for (int i = 0; i < nl.size(); i++)
      elAsXml += toXmlString((Node) nl.get(i));
    return elAsXml;
  }

  /**
   * Iterates over child nodes, and returns result
   * 
   * @param node
   *                the Node to inspect
   * @return a String representation of the children
   */
  String getInnerXml(Node node)
  {
    NodeList nl = node.getChildNodes();
    StringBuffer sb = new StringBuffer();
    String tagName = null;
    for (int i = 0; i < nl.getLength(); i++)
    {
      String nodeStr = toXmlString(nl.item(i));
      if (nodeStr != null)
        sb.append(nodeStr);
    }
    return sb.toString();
  }

  /**
   * Produces a comparison key, not well-formed XML: attributes are written as name:"value" and
   * text is not escaped. It must only be compared with other output of this method.
   */
  String toXmlString(Node node)
  {
    switch (node.getNodeType())
    {
      case Node.ELEMENT_NODE:
        Element el = (Element) node;
        StringBuffer sb = new StringBuffer();
        sb.append("<");
        if (el.getPrefix() != null)
        {
          sb.append(el.getPrefix());
          sb.append(":");
        }
        sb.append(el.getLocalName());
        // Every start tag gets a trailing space even without attributes, e.g. <b >x</b>.
        sb.append(" ");
        NamedNodeMap attrs = el.getAttributes();
        for (int j = 0; j < attrs.getLength(); j++)
        {
          Node att = attrs.item(j);
          sb.append(att.getNodeName());
          sb.append(":");
          sb.append("\"");
          sb.append(att.getNodeValue());
          sb.append("\"");
          sb.append(" ");
        }
        sb.append(">");
        sb.append(getInnerXml(el));
        sb.append("</");
        if (el.getPrefix() != null)
        {
          sb.append(el.getPrefix());
          sb.append(":");
        }
        sb.append(el.getLocalName());
        sb.append(">");
        return sb.toString();
      
      case Node.TEXT_NODE:
        Text text = (Text) node;
        return text.getData();

      case Node.CDATA_SECTION_NODE:
        CDATASection cdata = (CDATASection) node;
        String cdataText = cdata.getData();
        sb = new StringBuffer();
        sb.append("<![CDATA[");
        sb.append(cdataText);
        sb.append("]]>");
        return sb.toString();

      case Node.COMMENT_NODE:
        Comment comment = (Comment) node;
        String commentText = comment.getData();
        sb = new StringBuffer();
        sb.append("<!--");
        sb.append(commentText);
        sb.append("-->");
        return sb.toString();

      case Node.PROCESSING_INSTRUCTION_NODE:
        ProcessingInstruction pi = (ProcessingInstruction) node;
        String target = pi.getTarget();
        String data = pi.getData();
        sb = new StringBuffer();
        sb.append("<?");
        sb.append(target);
        sb.append(" ");
        sb.append(data);
        sb.append("?>");
        return sb.toString();

      default:
        // Other node types fall back to the DOM implementation's toString, whose format depends on
        // the parser.
        return node.toString();
    }
  }
}
