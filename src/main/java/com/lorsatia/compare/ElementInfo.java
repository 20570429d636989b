/*
 * A diff node that also exposes a value, its name in several forms, a namespace and prefix, and
 * parsed pair sets or maps.
 */
package com.lorsatia.compare;

import java.util.Map;
import java.util.Set;

public interface ElementInfo extends DiffNode
{
String getValue ();
Set parsePairs ();
Map parsePairMap ();
String getExpandedName();
String getLocalName();
String getQualifiedName();
String getNamespaceUri();
String getPrefix();
}
