/*
 * Supplies the SAX-based pair for a comparison: a SaxSourceParser as the comparator and a
 * ResultSerializer as the renderer, each built on the given context.
 */
package com.lorsatia.core.sax;

import com.lorsatia.compare.ComparatorFactory;
import com.lorsatia.compare.ComparisonContext;
import com.lorsatia.compare.XmlComparator;
import com.lorsatia.compare.XmlWriter;

public class TreeViewFactory extends ComparatorFactory{

  @Override
  public XmlComparator createComparator(ComparisonContext context) {
    return new SaxSourceParser(context);
  }

  @Override
  public XmlWriter createRenderer(ComparisonContext context) {
    return new ResultSerializer(context);
  }
}
