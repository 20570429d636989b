/*
 * Extends Comparison with readiness and completion checks, a compare call taking a Source, a
 * listener and a parameter map, fail-on-error control and a size.
 */
package com.lorsatia.compare;

import com.lorsatia.api.ErrorListener2;
import com.lorsatia.api.ProcessingException;

import java.util.Map;

import javax.xml.transform.Source;

public interface XmlComparator extends Comparison {

  boolean isReady();

  boolean isFinished();

  void compare(Source source, ErrorListener2 rep, Map parms) throws ProcessingException;
  
  void setFailOnError(boolean fe);

  int size();

}
